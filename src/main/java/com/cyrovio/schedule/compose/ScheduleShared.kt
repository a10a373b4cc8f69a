package com.cyrovio.schedule.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot

/** 周一到周日的单字，下标 0 为周一。 */
val weekdayLetters: List<String> = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * 覆盖页路由不带参数：今日 / 周课表 / 搜索点开某门课或某个日程时，把目标 id 放在这里，
 * course-detail 与 event-edit 读取后清空。
 */
object ScheduleTargets {
    var courseId by mutableStateOf<String?>(null)
    var eventId by mutableStateOf<String?>(null)
}

/** "08:00-09:35 第1-2节"；作息里缺这几节时只写节次。 */
fun courseTimeText(slots: List<TimeSlot>, c: Course): String {
    val range = if (c.startSection == c.endSection) "第${c.startSection}节" else "第${c.startSection}-${c.endSection}节"
    val s = PeriodTimeline.slotFor(slots, c.startSection)
    val e = PeriodTimeline.slotFor(slots, c.endSection)
    return if (s != null && e != null) "${s.startTime}-${e.endTime} $range" else range
}

/** 课表格子用的课程块。 */
fun Course.toBlock(): CourseBlock =
    CourseBlock(name, teacher, position, day, startSection, endSection, colorIndex, weeks, this)
