package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.xxt.XxtExamStatus
import com.cyrovio.schedule.core.data.xxt.XxtStatus
import com.cyrovio.schedule.core.data.xxt.XxtTime
import com.cyrovio.schedule.core.data.xxt.XxtWorkStatus
import com.cyrovio.schedule.core.domain.XxtSignPhase
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The XXT rules the sign-in list, the QR scan and the work/exam cards decide by. */
class XxtRulesTest {
    @Test
    fun signPhaseTimesBeforeServerPhase() {
        assertEquals(XxtSignPhase.ENDED, XxtSignPhase.resolve("ended", 100, 300, 200))
        assertEquals(XxtSignPhase.NOT_STARTED, XxtSignPhase.resolve("pending", 100, 300, 50))
        assertEquals(XxtSignPhase.ENDED, XxtSignPhase.resolve("pending", 100, 300, 301))
        // Unset times leave the server's word.
        assertEquals(XxtSignPhase.NOT_STARTED, XxtSignPhase.resolve("notStarted", 0, 0, 200))
        assertEquals(XxtSignPhase.PENDING, XxtSignPhase.resolve("", 100, 0, 200))
    }

    @Test
    fun qrTextToActivityAndEnc() {
        assertEquals("a2" to "E5C0DE77", parseXxtQr(" https://h/widget/sign/e?id=a2&enc=E5C0DE77&c=1 "))
        // activeId wins over id; a %-encoded value is decoded; an empty value lets a later one fill.
        assertEquals("98765" to "A B", parseXxtQr("SIGNIN:id=1&activeId=&activeId=98765&enc=A%20B"))
        assertEquals("" to "", parseXxtQr("   "))
        assertEquals("" to "plain text", parseXxtQr(" plain text "))
    }

    @Test
    fun workAndExamStatusCodesAndTexts() {
        assertEquals(XxtWorkStatus.GRADED, XxtStatus.work(2.0))
        assertEquals(XxtWorkStatus.UNKNOWN, XxtStatus.work(2.5))
        assertEquals(XxtWorkStatus.SUBMITTED, XxtStatus.work(mapOf("text" to "Waiting_Review")))
        assertEquals(XxtWorkStatus.EXPIRED, XxtStatus.work(" 3 "))
        // 进行中 means not handed in for a work but under way for an exam.
        assertEquals(XxtWorkStatus.NOT_STARTED, XxtStatus.work("进行中"))
        assertEquals(XxtExamStatus.ONGOING, XxtStatus.exam("进行中"))
        assertEquals(XxtExamStatus.FINISHED, XxtStatus.exam("已交卷"))
    }

    @Test
    fun timestampsAndRemainingTime() {
        val zone = ZoneId.of("Asia/Shanghai")
        assertEquals(1_700_000_000_000L, XxtTime.parseTimestamp(1_700_000_000, zone))
        assertEquals(1_700_000_000_000L, XxtTime.parseTimestamp("1700000000000", zone))
        assertEquals(1_709_196_000_000L, XxtTime.parseTimestampText("2024-2-29 16:40", zone))
        assertNull(XxtTime.parseTimestampText("2023-02-29", zone))
        assertNull(XxtTime.parseTimestamp(12_345, zone))
        assertEquals("已过期", XxtTime.remaining(1_000, 1_000))
        assertEquals("2 分钟", XxtTime.remaining(61_000, 0))
        assertEquals("1 天 1 小时", XxtTime.remaining(1_530L * 60_000, 0))
        val midnight = XxtTime.startOfNextDay(1_700_000_000_000L, zone)
        assertTrue(XxtTime.isToday(midnight - 1, 1_700_000_000_000L, zone))
        assertFalse(XxtTime.isToday(midnight, 1_700_000_000_000L, zone))
    }
}
