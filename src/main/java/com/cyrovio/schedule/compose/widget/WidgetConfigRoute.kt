package com.cyrovio.schedule.compose.widget

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.cyrovio.schedule.compose.AppViewModel

/**
 * 小组件配置：选择显示哪些课程、行数、节次时间与深浅色，实时预览；保存后写入配置并刷新桌面小组件。
 */
@Composable
fun WidgetConfigRoute(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = vm.core.prefs
    // Opened inside the widget guide: the system back closes only the configuration.
    BackHandler(onBack = onBack)
    var config by remember { mutableStateOf(loadWidgetConfig(prefs)) }
    val courses = remember(vm.dataRevision) { vm.repo.coursesForSelectedTerm() }
    val snapshot = remember(vm.dataRevision) { loadSnapshot(context, vm.core).copy(courses = courses) }
    val items = remember(snapshot) {
        snapshot.courses.distinctBy { it.id }.map { c ->
            val start = awStartTime(snapshot, c.startSection)
            val end = awEndTime(snapshot, c.endSection)
            // The same preview course the preview data builds, so a pick filters the preview.
            val preview = WidgetPreviewCourse(
                c.name, c.teacher.takeIf { snapshot.showTeacher } ?: "", c.position.takeIf { snapshot.showLocation } ?: "",
                start, end, c.startSection, c.endSection, c.colorIndex, true,
            )
            WidgetConfigCourse(c.id, c.name, c.teacher, c.position, c.day, listOf(start, end).filter { it.isNotBlank() }.joinToString("-"), preview)
        }
    }
    val preview = remember(snapshot, config.variant) {
        buildWidgetPreviewData(
            config.variant, snapshot.courses, snapshot.slots, snapshot.week, holidays = snapshot.holidays,
            showTeacher = snapshot.showTeacher, showLocation = snapshot.showLocation, totalWeeks = snapshot.totalWeeks,
        )
    }
    WidgetConfigScreen(
        config = config,
        courses = items,
        preview = preview,
        onConfigChange = { config = it },
        onSave = {
            saveWidgetConfig(prefs, it)
            runCatching { AwWidgets.refreshAll(context) }
            onBack()
        },
        onBack = onBack,
    )
}
