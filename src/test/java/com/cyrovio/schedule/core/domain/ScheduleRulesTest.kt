package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.data.HolidayStore.HolidayEntry
import com.cyrovio.schedule.core.data.HolidayStore.Type
import com.cyrovio.schedule.core.domain.planning.MovePlanner
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleRulesTest {
    private val start = "2026-03-04" // a Wednesday: week 1 starts Monday 03-02
    private fun course(id: String, day: Int, s: Int, e: Int, weeks: List<Int>) =
        Course(id, id, "", "", day, s, e, 0, weeks = weeks)

    @Test
    fun weekNumberCountsFromTheStartWeeksMondayAndStaysInsideTheTerm() {
        assertEquals(1, ScheduleCalendar.scheduleWeekForDateOrNull(LocalDate.of(2026, 3, 8), start, 18))
        assertEquals(3, ScheduleCalendar.scheduleWeekForDateOrNull(LocalDate.of(2026, 3, 16), start, 18))
        assertNull(ScheduleCalendar.scheduleWeekForDateOrNull(LocalDate.of(2026, 3, 3), start, 18))
        assertNull(ScheduleCalendar.scheduleWeekForDateOrNull(LocalDate.of(2026, 7, 6), start, 18))
        assertEquals(listOf(1, 3, 5), ScheduleCalendar.expandWeeks(6, WeekParity.ODD))
        assertEquals(listOf(2, 4, 6), ScheduleCalendar.expandWeeks(6, WeekParity.EVEN))
    }

    @Test
    fun periodsValidateAndMapClockTimesOntoRows() {
        val slots = listOf(TimeSlot(1, "08:00", "08:45"), TimeSlot(2, "08:55", "09:40"))
        assertNull(PeriodTimeline.validateSlots(slots))
        assertEquals("第1节与第2节时间重叠",
            PeriodTimeline.validateSlots(listOf(TimeSlot(1, "08:00", "09:00"), TimeSlot(2, "08:30", "09:40"))))
        assertEquals(1.0f, PeriodTimeline.rowPositionOfMinutes(8 * 60 + 50, slots))
        val schemes = listOf(SchemeTimeline("冬", "2025-11-12", slots), SchemeTimeline("夏", "2026-05-01", emptyList()))
        assertEquals("冬", PeriodTimeline.activeScheme(schemes, LocalDate.of(2026, 3, 1))?.label)
    }

    @Test
    fun holidaysDropTheDayAndMakeUpDaysTeachTheSourceDaysCourses() {
        val courses = listOf(course("mon", 1, 1, 2, listOf(1, 2)), course("fri", 5, 3, 4, listOf(1, 2)))
        val entries = listOf(
            HolidayEntry("2026-03-09", "假", Type.HOLIDAY),
            HolidayEntry("2026-03-14", "补", Type.MAKEUP_CLASS, "2026-03-13"),
        )
        assertEquals(emptyList<Course>(), ScheduleAdjustments.coursesForDate(courses, LocalDate.of(2026, 3, 9), start, 18, entries))
        assertEquals(listOf("fri"), ScheduleAdjustments.coursesForDate(courses, LocalDate.of(2026, 3, 14), start, 18, entries).map { it.id })
        assertEquals(2, ScheduleAdjustments.teachingWeek(LocalDate.of(2026, 3, 14), start, 18, entries))
        assertEquals("补课日期不能与原课程日期相同",
            ScheduleAdjustments.validationError(listOf(HolidayEntry("2026-03-14", "", Type.MAKEUP_CLASS, "2026-03-14"))))
    }

    @Test
    fun movePlannerOffersConflictFreeSlotsForTheTarget() {
        val slots = (1..4).map { TimeSlot(it, "%02d:00".format(7 + it), "%02d:45".format(7 + it)) }
        val target = course("t", 1, 1, 2, listOf(1, 2))
        val plan = MovePlanner.plan(target, listOf(target, course("b", 2, 1, 2, listOf(1, 2))), totalWeeks = 2, slots = slots, days = 1..2)
        assertEquals("t", plan.targetName)
        assertTrue(plan.candidates.isNotEmpty())
        assertTrue(plan.candidates.none { it.placement.day == 2 && it.placement.startSection <= 2 })
    }
}
