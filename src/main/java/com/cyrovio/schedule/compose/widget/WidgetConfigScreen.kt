/*
 * Builds the widget configuration screen and a card that explains what the widget currently shows.
 * The screen does not own the config: it renders the WidgetConfig it is given, reports every edit
 * as a copied config through onConfigChange, and Save passes that same current config to onSave.
 * Only the search text and the previewed size live in local remembered state. Course ticks feed
 * back into the preview by filtering the full preview data down to the picked courses, so the
 * preview reflects unsaved edits. WidgetContentStatusCard picks a display day from the clock and
 * asks AwRotation which entries to list.
 */
package com.cyrovio.schedule.compose.widget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.dsGroupGap
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.uikit.DsSegmentedVariant
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsSegmented
import com.cyrovio.schedule.compose.uikit.DsSliderRow
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsCheckbox
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.WidgetContentKind

import java.time.LocalDate
import java.time.LocalTime

import kotlin.math.roundToInt

/**
 * isLoading wins over errorMessage, and only when neither is set are the preview, display, search
 * and course sections built. The top-bar badge counts the selected ids, so it reads 0 when nothing
 * is ticked, even though the course header then says all courses are shown.
 */
@Composable
fun WidgetConfigScreen(
    config: WidgetConfig,
    courses: List<WidgetConfigCourse>,
    preview: WidgetPreviewData,
    onConfigChange: (WidgetConfig) -> Unit,
    onSave: (WidgetConfig) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    errorMessage: String? = null,
) = WidgetDsTheme {
    // "跟随系统"时用 isDark，否则按用户选择
    val systemDark = DsColor.isDark
    // FollowSystem copies the design system's current dark flag, while the other two modes force a
    // value. The result only drives the preview surface on this screen.
    val dark = when (config.themeMode) {
        WidgetThemeMode.FollowSystem -> systemDark
        WidgetThemeMode.Light -> false
        WidgetThemeMode.Dark -> true
    }
    val selectedIds = config.selectedCourseIds
    // 实时预览：把课程勾选结果同步成 preview 的课程过滤（source 是原始全量）
    val selectedCourses = remember(courses, selectedIds) {
        // Maps selected ids to their preview course objects. An id with no matching course is
        // dropped. An empty selection yields an empty set, which applySelectedCourses treats as no
        // filter.
        courses.filter { it.id in selectedIds }.map { it.preview }.toSet()
    }
    // Recomputed only when the source preview or the selected set changes, so typing in the search
    // field does not refilter the preview.
    val livePreview = remember(preview, selectedCourses) { preview.applySelectedCourses(selectedCourses) }
    var search by remember { mutableStateOf("") }
    val filtered = remember(courses, search) {
        // Case-insensitive substring match on name, teacher, location or time text. A blank query,
        // including whitespace only, returns every course. For example, the query "lab" matches a
        // course whose location is "Lab 3".
        if (search.isBlank()) courses else courses.filter { course ->
            listOf(course.name, course.teacher, course.location, course.timeText)
                .any { it.contains(search, ignoreCase = true) }
        }
    }
    // An empty availableSizes list falls back to the sizes for the variant. supported.first()
    // below needs at least one size from one of these two sources.
    val supported = preview.availableSizes.ifEmpty { supportedWidgetSizes(preview.variant) }
    // Keyed by variant, so the chosen size resets to the first supported size when the variant
    // changes, but it survives config edits and searches.
    var previewSize by remember(preview.variant) { mutableStateOf(supported.first()) }
    Box(modifier = modifier.fillMaxSize().background(DsColor.bgPage)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // DS 顶部导航 + 右侧「保存」动作
            WidgetTopBar(
                title = "小组件配置",
                subtitle = widgetVariantLabel(preview.variant),
                onBack = onBack,
                badgeText = "${config.selectedCourseIds.size} 门",
                badgeKind = DsBadgeKind.Primary,
                trailing = {
                    WidgetTopBarAction("保存", primary = true, onClick = { onSave(config) })
                },
            )
            // weight(1f) gives the list all the height left under the top bar. Consuming the
            // status-bar insets stops the list's descendants from padding for the status bar
            // again.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).consumeWindowInsets(WindowInsets.statusBars).dsSafeHorizontal(),
                contentPadding = PaddingValues(
                    start = 20.dp, top = 4.dp,
                    end = 20.dp, bottom = DsInset.bottomFloatingPadding(24.dp),
                ),
                verticalArrangement = Arrangement.spacedBy(dsGroupGap),
            ) {
                if (isLoading) {
                    // Empty placeholder item, so nothing but the top bar is drawn while loading.
                    item(key = "loading") { }
                } else if (errorMessage != null) {
                    item(key = "error") {
                        // The error text replaces every other section, including the preview.
                        DsGroupCard { WidgetErrorState(errorMessage); DsGroupBottomSpacer() }
                    }
                } else {
                    // 实时预览 —— 一张 DS 卡片
                    item(key = "preview") {
                        DsGroupCard {
                            Column(
                                modifier = Modifier.fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 14.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    DsText("实时预览", DsType.rowTitle, modifier = Modifier.weight(1f), maxLines = 1)
                                    DsBadge(previewSize.label, DsBadgeKind.Neutral)
                                }
                                Spacer(Modifier.height(12.dp))
                                // Opacity is fixed at 0.90 for the preview. Rows are capped by
                                // config.visibleRows and section times follow the toggle, so
                                // display edits show immediately, before saving.
                                WidgetPreviewSurface(
                                    data = livePreview,
                                    widgetSize = previewSize,
                                    dark = dark,
                                    opacity = 0.90f,
                                    modifier = Modifier.fillMaxWidth(),
                                    maxRows = config.visibleRows,
                                    showSectionTime = config.showSectionTime,
                                )
                                Spacer(Modifier.height(10.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // One chip per supported size. Tapping a chip changes only the
                                    // local previewSize, never the config, so the choice is not
                                    // saved.
                                    supported.forEach { size ->
                                        WidgetConfigChip(
                                            label = size.label,
                                            active = size == previewSize,
                                            onClick = { previewSize = size },
                                        )
                                    }
                                }
                            }
                            DsGroupBottomSpacer()
                        }
                    }
                    // 显示 —— 行数 Slider / 节次时间 Switch / 主题 Segmented
                    item(key = "display") {
                        DsGroupCard {
                            // The slider spans 1 to 4 with the listed stops. The float is rounded
                            // back to an Int before it is copied into the config, so 2.6 becomes
                            // 3.
                            DsSliderRow(
                                title = "显示行数",
                                value = config.visibleRows.toFloat(),
                                onValueChange = { v -> onConfigChange(config.copy(visibleRows = v.roundToInt())) },
                                valueRange = 1f..4f,
                                desc = "组件里最多显示几门课，行数越多字号越小",
                                steps = listOf(1f, 2f, 3f, 4f),
                                unit = " 行",
                            )
                            DsDivider()
                            DsSwitchRow(
                                title = "显示节次时间",
                                checked = config.showSectionTime,
                                onCheckedChange = { v -> onConfigChange(config.copy(showSectionTime = v)) },
                                description = "关闭后只显示课程名与地点，界面更紧凑",
                            )
                            DsDivider()
                            Column(
                                modifier = Modifier.fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 14.dp),
                            ) {
                                DsText("主题", DsType.rowTitle.copy(fontSize = 14.sp), maxLines = 1)
                                Spacer(Modifier.height(4.dp))
                                DsText("小组件跟随系统深浅，还是固定浅色 / 深色", DsType.rowDesc, maxLines = 2)
                                Spacer(Modifier.height(10.dp))
                                val modes = WidgetThemeMode.entries
                                // Options follow the enum's declaration order. selectedIndex is
                                // the position of the current mode, and onSelect maps the tapped
                                // index back through the same list, so labels and modes stay
                                // aligned.
                                DsSegmented(
                                    options = modes.map { it.label },
                                    selectedIndex = modes.indexOf(config.themeMode),
                                    onSelect = { i -> onConfigChange(config.copy(themeMode = modes[i])) },
                                    variant = DsSegmentedVariant.Outlined,
                                )
                            }
                            DsGroupBottomSpacer()
                        }
                    }
                    // 搜索课程 —— 按课程名 / 老师 / 教室 / 时间过滤下方列表
                    item(key = "search") {
                        // Updates only the local search state, which filters the course list
                        // below. The selection and the preview are unaffected.
                        WidgetSearchField(
                            value = search,
                            onValueChange = { search = it },
                            placeholder = "搜索课程、老师或教室",
                        )
                    }
                    // 选择课程 —— 课程勾选列表
                    item(key = "courses") {
                        DsGroupCard {
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                DsText("选择课程", DsType.rowTitle, modifier = Modifier.weight(1f), maxLines = 1)
                                // An empty selection means no filter is applied, so the header
                                // reads "show all" instead of a count of zero.
                                DsText(
                                    if (config.selectedCourseIds.isEmpty()) "全部显示"
                                    else "已选 ${config.selectedCourseIds.size} 门",
                                    DsType.helper.copy(fontSize = 11.sp),
                                )
                            }
                            DsDivider()
                            // Two empty cases are distinguished. No courses at all shows the "no
                            // courses yet" text. A search with no hits shows the "no match" text.
                            if (filtered.isEmpty()) {
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                        .padding(horizontal = 20.dp, vertical = 26.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) { DsText(if (courses.isEmpty()) "课表里还没有课程" else "没有匹配的课程", DsType.helper) }
                            } else {
                                // A divider goes between rows, never above the first one. Only the
                                // filtered courses are listed, but selection edits act on the full
                                // id set.
                                filtered.forEachIndexed { i, course ->
                                    if (i > 0) DsDivider()
                                    val picked = course.id in config.selectedCourseIds
                                    WidgetCourseRow(course, picked) {
                                        // Adds or removes this id from the selected set, so ticks
                                        // on courses hidden by the search are kept. Set semantics
                                        // make a repeated add or remove harmless. Unticking the
                                        // last course returns the set to empty, which the preview
                                        // and the header treat as all courses.
                                        onConfigChange(
                                            config.copy(
                                                selectedCourseIds =
                                                    if (it) config.selectedCourseIds + course.id
                                                    else config.selectedCourseIds - course.id,
                                            ),
                                        )
                                    }
                                }
                            }
                            DsGroupBottomSpacer()
                        }
                    }
                }
            }
        }
    }
}

/** 按勾选的课程过滤预览数据；未勾选任何课程时原样返回 */
private fun WidgetPreviewData.applySelectedCourses(selected: Set<WidgetPreviewCourse>): WidgetPreviewData {
    // An empty set means no filtering. Otherwise a preview course is kept only if it equals one
    // mapped from a selected config course.
    if (selected.isEmpty()) return this
    // Today and tomorrow lists drop unselected courses. In the week grid, unselected slots become
    // null instead of being removed, so each day keeps its slot positions. A null week stays null.
    return copy(
        todayCourses = todayCourses.filter { it in selected },
        tomorrowCourses = tomorrowCourses.filter { it in selected },
        week = week?.copy(
            days = week.days.map { dayCourses ->
                dayCourses.map { course -> course?.takeIf { it in selected } }
            },
        ),
    )
}

/**
 * One selectable course row that can be toggled from the whole row or from the checkbox. A row
 * click plays a haptic and passes the negation of the current state, while the checkbox passes its
 * own new value. The meta line joins only the non-blank time, location and teacher with " · ", so
 * a course with a time and a teacher but no location shows "time · teacher".
 */
@Composable
private fun WidgetCourseRow(course: WidgetConfigCourse, selected: Boolean, onToggle: (Boolean) -> Unit) {
    val haptic = rememberDsHaptic()
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { haptic(DsHapticType.VirtualKey); onToggle(!selected) }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsCheckbox(checked = selected, onCheckedChange = onToggle)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            DsText(course.name, DsType.rowTitle.copy(fontSize = 14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            val meta = listOf(
                course.timeText.takeIf { it.isNotBlank() },
                course.location.takeIf { it.isNotBlank() },
                course.teacher.takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString(" · ")
            DsText(meta, DsType.helper.copy(fontSize = 11.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        DsBadge(weekdayLabel(course.weekday), kind = DsBadgeKind.Neutral)
    }
}

/**
 * Maps 1..7 to Monday through Sunday labels. Any other value falls back to the prefix followed by
 * the raw number, so 0 becomes "周0".
 */
private fun weekdayLabel(weekday: Int): String =
    listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日").getOrElse(weekday - 1) { "周$weekday" }

/**
 * Single-line search input with a drawn magnifier icon. A placeholder is overlaid while the value
 * is empty, and a clear button appears only while the value is non-empty. Clearing reports an
 * empty string through onValueChange. The colors are read outside the Canvas lambdas because those
 * run in draw scope, not in composition.
 */
@Composable
private fun WidgetSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val source = remember { MutableInteractionSource() }
    val textHelper = DsColor.textHelper
    val textBody = DsColor.textBody
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp)
            .clip(DsShapes.input)
            .background(DsColor.inputBg)
            .border(DsElevation.hairline, DsColor.border, DsShapes.input)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(modifier = Modifier.size(16.dp)) {
            // The stroke scales with the icon: 12% of 16dp is about 1.9dp.
            val stroke = size.minDimension * 0.12f
            // 放大镜：圆圈 + 手柄
            drawCircle(color = textHelper, radius = size.minDimension * 0.32f,
                center = Offset(size.width * 0.42f, size.height * 0.42f),
                style = Stroke(width = stroke))
            drawLine(color = textHelper,
                start = Offset(size.width * 0.64f, size.height * 0.64f),
                end = Offset(size.width * 0.92f, size.height * 0.92f),
                strokeWidth = stroke, cap = StrokeCap.Round)
        }
        Spacer(Modifier.width(10.dp))
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) {
                // The Box stacks its children, so the placeholder sits under the transparent text
                // field and disappears once the first character arrives.
                BasicText(
                    text = placeholder,
                    style = DsType.input.copy(color = DsColor.textPlaceholder),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // ImeAction.Search only changes the keyboard key. No action handler is set, and
            // filtering already happens on every change.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = DsType.input,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                interactionSource = source,
                cursorBrush = SolidColor(DsColor.primary),
            )
        }
        // 清空按钮：仅非空时显示（DS 圆形 28dp 灰底 + × 图标）
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier.size(28.dp)
                    .clip(CircleShape).background(DsColor.bgPress)
                    .clickable { onValueChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(12.dp)) {
                    // The × is drawn as two crossing diagonals between 20% and 80% of the 12dp
                    // box.
                    val stroke = size.minDimension * 0.12f
                    drawLine(color = textBody,
                        start = Offset(size.width * 0.2f, size.height * 0.2f),
                        end = Offset(size.width * 0.8f, size.height * 0.8f),
                        strokeWidth = stroke, cap = StrokeCap.Round)
                    drawLine(color = textBody,
                        start = Offset(size.width * 0.8f, size.height * 0.2f),
                        end = Offset(size.width * 0.2f, size.height * 0.8f),
                        strokeWidth = stroke, cap = StrokeCap.Round)
                }
            }
        }
    }
}

/**
 * Chip used to pick the preview size. Only its colors depend on active. Clicking always plays the
 * haptic and calls onClick, even when the chip is already active.
 */
@Composable
private fun WidgetConfigChip(label: String, active: Boolean, onClick: () -> Unit) {
    val haptic = rememberDsHaptic()
    // DS Chip：sm 圆角，激活 = primarySoft 底 + primary 描边 + primary 文字
    val shape = DsShapes.sm
    val bg = if (active) DsColor.primarySoft else DsColor.surface95
    val border = if (active) DsColor.primary else DsColor.border
    val textColor = if (active) DsColor.primary else DsColor.textBody
    Box(
        modifier = Modifier
            .height(30.dp)
            .clip(shape)
            .background(bg)
            .border(DsElevation.hairline, border, shape)
            .clickable { haptic(DsHapticType.VirtualKey); onClick() }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText(label, DsType.badge.copy(color = textColor, fontSize = 12.sp), maxLines = 1)
    }
}

/**
 * 「现在显示什么」说明卡 —— 复用 [AwRotation] 在给定时刻推算的轮播内容，
 * 把考试 / 日程 / 课程的当前展示讲清楚。
 */
@Composable
fun WidgetContentStatusCard(
    snapshot: AwSnapshot,
    now: LocalTime = LocalTime.now(),
    modifier: Modifier = Modifier,
) = WidgetDsTheme {
    // The date always comes from the system clock, even when a custom now is passed, so now is
    // treated as a time on today's date.
    val today = LocalDate.now()
    // 22:00 后按明天展示
    val display = if (now >= LocalTime.of(22, 0)) today.plusDays(1) else today
    val entries = AwRotation.entries(snapshot, display, now)
    // At most 3 entries are passed on, together with the snapshot's rotation interval and the
    // current epoch millis. Nothing here schedules recomposition, so the card updates only when
    // its caller recomposes it.
    val shown = AwRotation.visibleEntries(entries, 3, snapshot.rotateIntervalMillis, System.currentTimeMillis())
    DsGroupCard(modifier) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            DsText("小组件现在显示什么", DsType.rowTitle, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            DsText(
                "有即将到来 / 正在进行的考试或日程时显示它们（考试优先于日程）；" +
                    "没有考试和日程时显示当天的课程；已结束的考试 / 日程和上完的课一样立刻消失，" +
                    "不会一直占一格显示「没有考试」。",
                DsType.helper,
            )
            Spacer(Modifier.height(12.dp))
            if (shown.isEmpty()) {
                DsText(
                    if (display == today) "此刻没有要显示的内容（今天确实没有安排）" else "明天没有安排",
                    DsType.helper,
                )
            } else {
                // Each entry is turned into a title and detail row with awContentRow. It is shown
                // with a badge whose label and color come from the entry kind.
                shown.forEach { entry ->
                    val row = awContentRow(snapshot, entry, now, false)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DsBadge(kindLabel(entry.kind), kind = kindBadge(entry.kind))
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            DsText(row.title, DsType.rowTitle.copy(fontSize = 14.sp), maxLines = 1)
                            Spacer(Modifier.height(2.dp))
                            DsText(row.detail, DsType.helper.copy(fontSize = 11.sp), maxLines = 1)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
        DsGroupBottomSpacer()
    }
}

/**
 * Short label for each content kind. The when is exhaustive over the enum, so a new kind must be
 * added here.
 */
private fun kindLabel(kind: WidgetContentKind): String = when (kind) {
    WidgetContentKind.EXAM -> "考试"
    WidgetContentKind.EVENT -> "日程"
    WidgetContentKind.COURSE -> "课程"
}

/**
 * Badge style per content kind: exams use the warning style, events the info style and courses the
 * neutral style.
 */
private fun kindBadge(kind: WidgetContentKind): DsBadgeKind = when (kind) {
    WidgetContentKind.EXAM -> DsBadgeKind.Warning
    WidgetContentKind.EVENT -> DsBadgeKind.Info
    WidgetContentKind.COURSE -> DsBadgeKind.Neutral
}
