package com.cyrovio.schedule.core.reminder

import android.content.Context
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assume.assumeTrue

/** Writes a timetable into the app's own stores: one course per lesson on [date], the term started two weeks before. */
object TestTimetable {
    data class Lesson(val name: String, val start: LocalTime, val end: LocalTime, val room: String = "教一 A101")

    fun seed(context: Context, date: LocalDate, vararg lessons: Lesson) {
        val prefs = AppPreferences(context)
        val semester = SemesterStore(prefs)
        // Lessons are placed by the real clock, so a built-in holiday today would cancel them.
        assumeTrue("no class on a holiday", HolidayStore(prefs, semester).entryFor(date) == null)
        semester.setSemesterStart(date.minusWeeks(2).toString())
        val store = CourseStore(prefs, semester)
        store.saveTimeSlots(lessons.flatMapIndexed { i, l ->
            listOf(TimeSlot(i * 2 + 1, l.start.toString(), l.start.plusMinutes(45).toString()), TimeSlot(i * 2 + 2, l.end.minusMinutes(45).toString(), l.end.toString()))
        })
        store.saveCourses(lessons.mapIndexed { i, l ->
            Course("c$i", l.name, "王老师", l.room, date.dayOfWeek.value, i * 2 + 1, i * 2 + 2, i, weeks = (1..20).toList())
        })
    }

    private val machineZone: TimeZone = TimeZone.getDefault()

    /**
     * Now, to the minute, with [minutes] of the day still ahead: late in the day the default zone is moved so that
     * it is morning (tests call [restoreZone] after).
     */
    fun todayWithRoom(minutes: Long): LocalTime {
        // A reminder due within the next second could already be past when it is planned.
        if (LocalTime.now().second >= 55) Thread.sleep(6_000)
        if (!LocalTime.now().isBefore(LocalTime.MAX.minusMinutes(minutes))) {
            val offset = Math.floorMod(8 - OffsetDateTime.now(ZoneOffset.UTC).hour, 24).let { if (it > 14) it - 24 else it }
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
        }
        return LocalTime.now().withSecond(0).withNano(0)
    }

    fun restoreZone() = TimeZone.setDefault(machineZone)
}
