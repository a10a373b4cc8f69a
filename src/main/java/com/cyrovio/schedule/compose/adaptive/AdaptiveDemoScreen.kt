package com.cyrovio.schedule.compose.adaptive

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.adaptive.OrientationContent
import com.cyrovio.schedule.core.domain.adaptive.OrientationPreference
import com.cyrovio.schedule.core.domain.adaptive.PaneEntry
import com.cyrovio.schedule.core.domain.adaptive.PaneFlag
import com.cyrovio.schedule.core.domain.adaptive.PaneKey
import com.cyrovio.schedule.core.domain.adaptive.ScreenOrientation

private val demoCourses = listOf(
    DemoCourse("c1", "高等数学", "张老师", "A101", "周一", "1-2 节", 5f, 0, "单双周都上；第 8 周随堂测验。"),
    DemoCourse("c2", "大学英语", "李老师", "B203", "周二", "3-4 节", 3f, 1, "第 10 周口语考试。"),
    DemoCourse("c3", "数据结构", "王老师", "C305", "周三", "5-6 节", 4f, 2, "实验课在机房 C401。"),
    DemoCourse("c4", "大学物理", "周老师", "D402", "周四", "3-4 节", 4f, 4, "周五第 3-4 节为单周课。"),
    DemoCourse("c5", "体育", "赵老师", "操场", "周五", "7-8 节", 1f, 3, "雨天改在体育馆。"),
)

/**
 * 自适应布局演示：同一份课程在窗口宽度变化时由 [AdaptiveScaffold] 换用底栏、侧栏与列表-详情（或三栏）布局；
 * 另有组件目录、折叠屏预览台与方向设置。由调试页打开。
 */
@Composable
fun AdaptiveDemoScreen(onBack: () -> Unit) {
    val frame = rememberAdaptiveFrame()
    val scaffoldState = rememberAdaptiveScaffoldState()
    val mode = DemoMode.entries.getOrElse(scaffoldState.selectedDestination) { DemoMode.Courses }
    val listState = rememberListDetailState(
        PaneEntry(PaneKey.of("courses"), "课程", flags = setOf(PaneFlag.Root)),
        frame.strategy.paneCount.count,
    )
    val orientation = remember { OrientationSettingsState() }
    AdaptiveScaffold(
        frame = frame,
        destinations = DemoMode.entries.map { AdaptiveDestination(it.name, it.label, it.glyph) },
        state = scaffoldState,
        topBar = {
            AdaptiveTopBar(title = "自适应布局", subtitle = frame.window.describe(), badge = frame.strategy.paneCount.label, onBack = onBack)
        },
        primary = {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (mode) {
                        DemoMode.Courses -> ListDetailLayout(
                            frame = frame,
                            state = listState,
                            listTitle = "本周课程",
                            list = {
                                LazyColumn {
                                    item(content = ComposableSingletonsAdaptiveDemoScreen.summaryBar)
                                    courseListItems(demoCourses, { it.id }, listState.currentDetail?.key?.stableId) {
                                        listState.select(PaneEntry(PaneKey.of(it.id), it.title, payload = "${it.teacher} · ${it.room}"))
                                    }
                                }
                            },
                            detail = {
                                demoCourses.firstOrNull { it.id == listState.currentDetail?.key?.stableId }?.let { course ->
                                    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        AdaptiveKeyValueRow("时间", "${course.day} ${course.periods}")
                                        AdaptiveKeyValueRow("地点", course.room)
                                        AdaptiveKeyValueRow("教师", course.teacher)
                                        AdaptiveKeyValueRow("学分", "${course.credits}")
                                        AdaptiveText(course.note, DsType.body, maxLines = 3)
                                    }
                                }
                            },
                            supporting = {
                                AdaptiveKeyValueRow("总学分", "${demoCourses.sumOf { it.credits.toDouble() }}")
                            },
                        )
                        DemoMode.Catalogue -> Column(
                            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            ComposableSingletonsAdaptiveDemoScreen.scheduleTitle()
                            ComposableSingletonsAdaptiveDemoScreen.filterChips()
                            ComposableSingletonsAdaptiveDemoScreen.groupTexts()
                            ComposableSingletonsAdaptiveDemoScreen.emptyPane()
                        }
                        DemoMode.PaneLab -> Column(
                            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            OrientationSettingsSection(orientation, frame)
                            FoldablePreview(rememberFoldablePreviewState())
                        }
                    }
                }
                AdaptiveStatusFooter(frame)
            }
        },
    )
}

/** 方向设置：偏好、自动旋转、旋转提示与临时锁定；决定出的方向即刻请求给当前 Activity。 */
@Composable
private fun OrientationSettingsSection(state: OrientationSettingsState, frame: AdaptiveFrame) {
    val now = System.currentTimeMillis()
    val decision = state.decision(frame.window, OrientationContent.Schedule, now)
    val activity = LocalContext.current.findActivity()
    DisposableEffect(activity, decision.requested) {
        val previous = activity?.requestedOrientation
        activity?.requestedOrientation = decision.requested.activityInfoValue()
        onDispose {
            if (activity != null && previous != null) activity.requestedOrientation = previous
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AdaptiveSectionTitle(title = "屏幕方向", badge = decision.requested.label)
        val preferences = OrientationPreference.entries
        AdaptiveChipRow(preferences.map { it.label }, preferences.indexOf(state.preference), { state.updatePreference(preferences[it]) })
        DsSwitchRow(title = "自动旋转", checked = state.autoRotateEnabled, onCheckedChange = state::setAutoRotate)
        DsSwitchRow(title = "旋转提示", checked = state.showRotationHints, onCheckedChange = state::setShowHints)
        AdaptiveTopBarAction(
            label = if (state.hasTemporaryLock(now)) "解除临时锁定" else "临时锁定当前方向",
            onClick = { state.toggleTemporaryLock(frame.window.orientation, System.currentTimeMillis()) },
        )
        AdaptiveKeyValueRow("结果", decision.describe())
        AdaptiveKeyValueRow("说明", decision.explanation)
        if (state.showRotationHints) decision.suggestion?.let { AdaptiveInfoBanner(it.title, it.body) }
    }
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

private fun ScreenOrientation.activityInfoValue(): Int = when (this) {
    ScreenOrientation.Unspecified -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    ScreenOrientation.Portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    ScreenOrientation.Landscape -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    ScreenOrientation.Sensor -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
    ScreenOrientation.UserPortrait -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    ScreenOrientation.UserLandscape -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    ScreenOrientation.FullSensor -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
}
