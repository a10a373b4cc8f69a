package com.cyrovio.schedule.compose.life2

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.cyrovio.schedule.core.data.campus.CardAccountState
import com.cyrovio.schedule.core.data.campus.LostClueState
import com.cyrovio.schedule.core.data.campus.ParcelState
import com.cyrovio.schedule.core.data.campus.SignupState
import com.cyrovio.schedule.stubs.CampusSeed
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The campus modules (campus-*) on their core/data/campus services, seeded from stubs/servers/seeds/campus.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CampusModulesTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun seed() = CampusSeed.install()

    private fun open(id: String) = rule.setContent { CampusModuleRoute(id, onBack = {}) }
    private fun tap(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst().assertExists()

    @Test
    fun cardRechargeThenReportLost() {
        val before = CampusServices.card.account()!!.balanceCents
        open("campus-card")
        tap("充值"); tap("确认充值 ¥100.00")
        assertEquals(before + 10_000, CampusServices.card.account()!!.balanceCents)
        shows(yuanText(before + 10_000)); shows("充值成功")
        tap("挂失"); tap("确认挂失")
        assertEquals(CardAccountState.LOST, CampusServices.card.account()!!.state)
    }

    @Test
    fun diningHallChipShowsItsMenu() {
        open("campus-dining")
        tap("三食堂")
        shows("羊肉泡馍")
    }

    @Test
    fun dormRepairNeedsATitle() {
        open("campus-dorm")
        tap("报修"); tap("新建报修")
        rule.onAllNodesWithText("提交报修", useUnmergedTree = true).onLast().performClick()
        assertEquals(1, CampusServices.dorm.tickets().size)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("灯不亮")
        rule.onAllNodesWithText("提交报修", useUnmergedTree = true).onLast().performClick()
        assertEquals(2, CampusServices.dorm.tickets().size)
        shows("灯不亮")
    }

    @Test
    fun clinicBooksAFreeSlot() {
        open("campus-clinic")
        rule.onAllNodesWithText("08:00-09:00", substring = true, useUnmergedTree = true).onFirst().performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[fields.fetchSemanticsNodes().size - 2].performTextInput("林晓")
        tap("确认预约")
        assertEquals("林晓", CampusServices.clinic.appointments().single().patientName)
    }

    @Test
    fun logisticsMarksParcelPickedUp() {
        open("campus-logistics")
        shows("3-2-1108")
        tap("标记已取件")
        assertEquals(ParcelState.PICKED_UP, CampusServices.logistics.parcels().first { it.id == "p1" }.state)
    }

    @Test
    fun libraryReservesABookWithNoCopyLeft() {
        open("campus-library")
        tap("预约")
        assertEquals("bk2", CampusServices.library.reservations().single().bookId)
    }

    @Test
    fun libraryCategoryChipListsThatCategorysBooks() {
        open("campus-library")
        tap("文学")
        shows("平凡的世界")
        rule.onAllNodesWithText("算法导论", useUnmergedTree = true).assertCountEquals(0)
    }

    @Test
    fun activitySignUpThenCheckInWithCode() {
        open("campus-activity")
        tap("立即报名")
        assertEquals(SignupState.SIGNED, CampusServices.activity.signupStateOf("act1"))
        tap("签到")
        rule.onNode(hasSetTextAction()).performTextInput("2468")
        tap("确认签到")
        assertEquals(SignupState.CHECKED_IN, CampusServices.activity.signupStateOf("act1"))
    }

    @Test
    fun sportBooksAFreeSlot() {
        val (start, end) = CampusServices.sport.freeSlots("v1", LocalDate.now()).first()
        open("campus-sport")
        tap("$start:00-$end:00")
        assertEquals("v1", CampusServices.sport.bookings().single().venueId)
    }

    @Test
    fun emergencyLostClueClaimed() {
        open("campus-emergency")
        tap("失物"); tap("认领")
        assertEquals(LostClueState.CLAIMED, CampusServices.emergency.lostClues().single().state)
    }
}
