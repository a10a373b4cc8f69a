package com.cyrovio.schedule.compose.widget

import android.content.Context
import android.content.res.Configuration
import com.cyrovio.schedule.core.AhutCore
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import java.time.LocalDate

/** 读取小组件所需的全部数据：选中学期的课程、作息、当前周、考试与日程，以及小组件偏好。 */
fun loadSnapshot(context: Context, core: AhutCore = AhutCore(context.applicationContext)): AwSnapshot {
    val semester = core.semesterStore
    val term = semester.selectedTerm()
    val totalWeeks = semester.totalWeeks(term)
    val prefs = core.prefs
    val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return AwSnapshot(
        courses = core.courseStore.filterByTerm(core.courseStore.courses(), term),
        slots = core.courseStore.timeSlots(term),
        week = ScheduleCalendar.scheduleWeekForDateOrNull(LocalDate.now(), semester.semesterStart(term), totalWeeks),
        totalWeeks = totalWeeks,
        dark = night == Configuration.UI_MODE_NIGHT_YES,
        showTeacher = prefs.widgetShowTeacher,
        showLocation = prefs.widgetShowLocation,
        widgetOpacity = prefs.widgetOpacity,
        holidays = core.holidayStore,
        rotateIntervalMillis = AwRotation.intervalMillis(prefs.widgetRotateSeconds),
        exams = core.courseStore.exams(),
        events = core.courseStore.customEvents(),
    )
}
