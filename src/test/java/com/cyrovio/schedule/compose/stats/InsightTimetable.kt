package com.cyrovio.schedule.compose.stats

import com.cyrovio.schedule.core.AhutCore
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * A term of four courses over 16 weeks, in week 4 today: 45-minute sections at 08:00, 09:00 ... ,
 * plus one event and one exam. Minutes per week without the two `withToday` courses: w1 360 (4
 * classes), w2 270 (3), w3 450 (5), w4 360 (4).
 */
object InsightTimetable {
    val start: LocalDate = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(3)
    val slots = (1..10).map { TimeSlot(it, "%02d:00".format(7 + it), "%02d:45".format(7 + it)) }
    val courses = listOf(
        Course("math1", "高等数学", "张老师", "A101", 1, 1, 2, 0, weeks = (1..16).toList()),
        Course("math2", "高等数学", "张老师", "A101", 3, 3, 4, 0, weeks = (1..16).toList()),
        Course("eng", "大学英语", "李老师", "B203", 2, 1, 2, 1, weeks = (1..8).toList()),
        Course("ds", "数据结构", "王老师", "C305", 4, 5, 6, 2, weeks = (3..16).toList()),
        Course("pe", "体育", "赵老师", "操场", 5, 7, 8, 3, weeks = (1..15 step 2).toList()),
    )
    val today: LocalDate = LocalDate.now()

    fun seed(core: AhutCore, withToday: Boolean = true) {
        core.semesterStore.setSemesterStart(start.toString())
        core.semesterStore.setTotalWeeks(16)
        core.courseStore.saveTimeSlots(slots)
        // Today's and tomorrow's weekdays get a class too, so the voice answers have something to read.
        val extra = if (withToday) listOf(
            Course("phy", "大学物理", "周老师", "D402", today.dayOfWeek.value, 3, 4, 4, weeks = (1..16).toList()),
            Course("lab", "物理实验", "吴老师", "实验楼201", today.plusDays(1).dayOfWeek.value, 5, 6, 5, weeks = (1..16).toList()),
        ) else emptyList()
        core.courseStore.saveCourses(courses + extra)
        core.courseStore.addCustomEventSeries("社团招新", "活动", "19:00", "20:30", "学生中心", null, listOf(today.toString()))
        core.courseStore.saveExams(listOf(Exam("线性代数", "MATH201", "$today 14:00-16:00", "E101", "12", "孙老师", "期中")))
    }
}
