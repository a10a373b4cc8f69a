package com.cyrovio.schedule.core.domain

import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetRotationTest {

    @Test
    fun examsAndEventsGoFirstAndTheRestRotateBehindThePinnedHead() {
        val entries = listOf(
            WidgetEntry(WidgetContentKind.COURSE, "math", LocalTime.of(8, 0), LocalTime.of(9, 40)),
            WidgetEntry(WidgetContentKind.COURSE, "physics", LocalTime.of(10, 0), LocalTime.of(11, 40)),
            WidgetEntry(WidgetContentKind.EXAM, "exam", LocalTime.of(14, 0), LocalTime.of(16, 0)),
            WidgetEntry(WidgetContentKind.EVENT, "club", LocalTime.of(19, 0), null),
            WidgetEntry(WidgetContentKind.COURSE, "english", LocalTime.of(14, 0), LocalTime.of(15, 40)),
        )
        val interval = WidgetRotation.intervalMillis(60)
        val first = WidgetRotation.visibleEntries(entries, 3, interval, 0L).map { it.payload }
        val second = WidgetRotation.visibleEntries(entries, 3, interval, interval).map { it.payload }
        assertEquals(listOf("exam", "club", "math"), first)
        assertEquals(listOf("exam", "math", "physics"), second)
    }

    @Test
    fun intervalsSnapToTheirBoundsAndOnlyEndedItemsAreFinished() {
        assertEquals(60_000L, WidgetRotation.intervalMillis(10))
        assertEquals(1_800_000L, WidgetRotation.intervalMillis(5000))
        val now = LocalTime.of(10, 0)
        assertEquals(true, WidgetRotation.isFinished(LocalTime.of(10, 0), now))
        assertEquals(false, WidgetRotation.isFinished(null, now))
    }
}
