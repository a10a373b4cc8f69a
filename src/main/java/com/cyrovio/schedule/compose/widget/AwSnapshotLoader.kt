package com.cyrovio.schedule.compose.widget

import android.content.Context
import android.content.res.Configuration
import com.cyrovio.schedule.core.AhutCore
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** 读取小组件所需的全部数据：选中学期的课程、作息、当前周、考试与日程，以及小组件偏好。 */
fun loadSnapshot(context: Context, core: AhutCore = AhutCore(context.applicationContext)): AwSnapshot {
    val semester = core.semesterStore
    val term = semester.selectedTerm()
    val totalWeeks = semester.totalWeeks(term)
    val prefs = core.prefs
    val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    val config = loadWidgetConfig(prefs)
    return AwSnapshot(
        // Courses picked in the widget configuration; none picked shows them all.
        courses = core.courseStore.filterByTerm(core.courseStore.courses(), term)
            .filter { config.selectedCourseIds.isEmpty() || it.id in config.selectedCourseIds },
        slots = core.courseStore.timeSlots(term),
        week = ScheduleCalendar.scheduleWeekForDateOrNull(LocalDate.now(), semester.semesterStart(term), totalWeeks),
        totalWeeks = totalWeeks,
        dark = when (config.themeMode) {
            WidgetThemeMode.FollowSystem -> night == Configuration.UI_MODE_NIGHT_YES
            WidgetThemeMode.Light -> false
            WidgetThemeMode.Dark -> true
        },
        showTeacher = prefs.widgetShowTeacher,
        showLocation = prefs.widgetShowLocation,
        widgetOpacity = prefs.widgetOpacity,
        holidays = core.holidayStore,
        rotateIntervalMillis = AwRotation.intervalMillis(prefs.widgetRotateSeconds),
        exams = core.courseStore.exams(),
        events = core.courseStore.customEvents(),
    )
}

private const val KEY_WIDGET_CONFIG = "campus_widget_config"

/** 小组件配置页保存的配置；没有时为默认值。 */
fun loadWidgetConfig(prefs: AppPreferences): WidgetConfig {
    val o = prefs.getString(KEY_WIDGET_CONFIG)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return WidgetConfig()
    val ids = o.optJSONArray("courses")
    return WidgetConfig(
        variant = AwVariant.entries.firstOrNull { it.name == o.optString("variant") } ?: AwVariant.TODAY_LARGE,
        selectedCourseIds = ids?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }.orEmpty(),
        visibleRows = o.optInt("rows", 3),
        showSectionTime = o.optBoolean("sectionTime", true),
        themeMode = WidgetThemeMode.entries.firstOrNull { it.name == o.optString("theme") } ?: WidgetThemeMode.FollowSystem,
    )
}

fun saveWidgetConfig(prefs: AppPreferences, config: WidgetConfig) {
    prefs.putString(
        KEY_WIDGET_CONFIG,
        JSONObject().put("variant", config.variant.name).put("courses", JSONArray(config.selectedCourseIds.sorted()))
            .put("rows", config.visibleRows).put("sectionTime", config.showSectionTime).put("theme", config.themeMode.name).toString(),
    )
}
