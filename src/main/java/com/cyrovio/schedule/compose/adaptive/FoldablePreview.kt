/*
 * Builds an interactive foldable-device preview: a saveable state holder records window size,
 * posture, hinge ratio and pane preference, and each recomposition turns those values into one
 * adaptive frame. Pickers and scrubbers write to the state and then call the optional change
 * callback. The stage, metrics and strategy summary only read the frame, so they show whatever the
 * latest state produced. A Canvas helper draws a hinge cross-section for the legend. A separate
 * mini preview feeds a fixed preset into the same frame and diagram path without any controls.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.adaptive.ContentShape
import com.cyrovio.schedule.core.domain.adaptive.DevicePosture
import com.cyrovio.schedule.core.domain.adaptive.DevicePreset
import com.cyrovio.schedule.core.domain.adaptive.DevicePresets
import com.cyrovio.schedule.core.domain.adaptive.LayoutRationale
import com.cyrovio.schedule.core.domain.adaptive.PanePreference
import com.cyrovio.schedule.core.domain.adaptive.WindowClassCatalog
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 可折叠设备预览台。
 *
 * 组合设备预设、姿态、宽高、铰链位置与栏数倾向，经 [rememberAdaptiveFrame] 得到布局结论并展示，
 * 另附 Canvas 绘制的铰链截面示意。
 */

@Composable
fun rememberFoldablePreviewState(
    initialWidthDp: Float = 673f,
    initialHeightDp: Float = 841f,
    initialPosture: DevicePosture = DevicePosture.Book,
): FoldablePreviewState = rememberSaveable(
    saver = listSaver(
        save = {
            listOf(
                it.widthDp.toString(),
                it.heightDp.toString(),
                it.posture.name,
                it.hingeRatio.toString(),
                it.preference.name,
            )
        },
        restore = {
            FoldablePreviewState(
                initialWidthDp = it.getOrNull(0)?.toFloatOrNull() ?: 673f,
                initialHeightDp = it.getOrNull(1)?.toFloatOrNull() ?: 841f,
                initialPosture = runCatching { DevicePosture.valueOf(it.getOrNull(2).orEmpty()) }
                    .getOrDefault(DevicePosture.Book),
                initialHingeRatio = it.getOrNull(3)?.toFloatOrNull() ?: 0.5f,
                initialPreference = runCatching { PanePreference.valueOf(it.getOrNull(4).orEmpty()) }
                    .getOrDefault(PanePreference.Auto),
            )
        },
    ),
) {
    // The initial arguments are used only when no saved state exists. rememberSaveable has no keys
    // here, so changing them later does not rebuild the state. Hinge ratio and preference are not
    // passed, so they start from the FoldablePreviewState constructor defaults. On restore, each
    // of the five saved strings is parsed separately and falls back to a fixed literal (673, 841,
    // Book, 0.5, Auto) when it is missing or unparsable. Those literals do not follow these
    // parameters.
    FoldablePreviewState(
        initialWidthDp = initialWidthDp,
        initialHeightDp = initialHeightDp,
        initialPosture = initialPosture,
    )
}

/**
 * 可折叠设备预览主体。
 * [onStateChanged] 在控件每次改动状态后回调，可为 null。
 */
@Composable
fun FoldablePreview(
    state: FoldablePreviewState,
    modifier: Modifier = Modifier,
    onStateChanged: (() -> Unit)? = null,
) {
    // The frame is computed once per recomposition from the current state, with the content shape
    // fixed to ListDetail and the user's pane preference as the request. Stage, metrics and
    // summary all receive this same instance, so they always agree with each other.
    val frame = rememberAdaptiveFrame(
        widthDp = state.widthDp,
        heightDp = state.heightDp,
        fold = state.foldState(),
        contentShape = ContentShape.ListDetail,
        paneRequest = state.preference,
        observeWindow = false,
    )

    // Sections render top to bottom in this order. Only the two pickers and the size controls get
    // the callback, because they are the only sections that mutate state. The others only read the
    // frame.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FoldablePresetPicker(state, onStateChanged)
        FoldablePosturePicker(state, onStateChanged)
        FoldableStage(state, frame)
        FoldableSizeControls(state, onStateChanged)
        FoldableMetrics(frame)
        FoldableStrategySummary(frame)
        FoldableHingeLegend()
    }
}

/* ── 预设选择 ───────────────────────────────────────────────────── */

@Composable
private fun FoldablePresetPicker(
    state: FoldablePreviewState,
    onChanged: (() -> Unit)?,
) {
    // Chip indices map one-to-one onto this list, so the select lambda below can look a preset up
    // by the clicked index.
    val presets = DevicePresets.all
    val labels = presets.map { it.label }
    // Presets are matched by exact float equality on width and height plus posture. After any
    // scrubber move no preset matches, indexOfFirst returns -1, and no chip is highlighted.
    val selected = presets.indexOfFirst {
        it.widthDp == state.widthDp && it.heightDp == state.heightDp &&
            it.fold.posture == state.posture
    }

    // The lambda is remembered per state and callback pair, so the chip row gets a stable instance
    // between recompositions. getOrNull means an out-of-range index changes nothing and does not
    // fire the callback.
    val select = remember(state, onChanged) {
        { idx: Int ->
            presets.getOrNull(idx)?.let {
                state.applyPreset(it)
                onChanged?.invoke()
            }
            // The let expression yields Unit?, so an explicit Unit is needed to make the lambda's
            // type (Int) -> Unit.
            Unit
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The badge count is a fixed string and is not computed from presets.size.
        AdaptiveSectionTitle(title = "设备预设", badge = "9 种")
        AdaptiveChipRow(labels, selected, select)
    }
}

/* ── 折叠姿态选择 ───────────────────────────────────────────────── */

@Composable
private fun FoldablePosturePicker(
    state: FoldablePreviewState,
    onChanged: (() -> Unit)?,
) {
    // The posture order here decides the chip order, and each index maps back to its DevicePosture
    // through the pair's first element.
    val postures = listOf(
        DevicePosture.Flat to "展开平放",
        DevicePosture.Book to "书本态",
        DevicePosture.Tabletop to "桌面态",
        DevicePosture.Folded to "合盖",
    )
    val labels = postures.map { it.second }
    // If the current posture is none of these four, indexOfFirst returns -1 and coerceAtLeast(0)
    // highlights the first chip (Flat) instead of none.
    val selected = postures.indexOfFirst { it.first == state.posture }.coerceAtLeast(0)

    val select = remember(state, onChanged) {
        { idx: Int ->
            postures.getOrNull(idx)?.first?.let {
                state.updatePosture(it)
                onChanged?.invoke()
            }
            Unit
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Both the badge and the two-line hint below read from the current posture, so they change
        // as soon as updatePosture runs.
        AdaptiveSectionTitle(title = "折叠姿态", badge = state.posture.label)
        AdaptiveChipRow(labels, selected, select)
        AdaptiveText(
            text = state.posture.hint,
            style = DsType.rowDesc.copy(color = DsColor.textHelper),
            maxLines = 2,
        )
    }
}

/* ── 舞台（尺寸/姿态头 + 设备示意） ─────────────────────────────── */

@Composable
private fun FoldableStage(state: FoldablePreviewState, frame: AdaptiveFrame) {
    // The header and diagram share one bordered group, so the size readout sits right above the
    // picture it describes.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DsRadius.group))
            .background(DsColor.bgPress.copy(alpha = 0.2f))
            .border(1.dp, DsColor.glassBorder, RoundedCornerShape(DsRadius.group))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        /* 头：尺寸 + 姿态 */
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Width and height are rounded separately for display, e.g. 673.4 by 840.6 shows as
            // 673×841dp.
            AdaptiveText(
                text = "${state.widthDp.roundToInt()}×${state.heightDp.roundToInt()}dp",
                style = DsType.rowTitle.copy(color = DsColor.textTitle),
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // Flat is the only posture shown with a neutral badge. Every other posture uses the
            // warning style.
            DsBadge(
                state.posture.label,
                if (state.posture == DevicePosture.Flat) DsBadgeKind.Neutral else DsBadgeKind.Warning,
            )
        }

        /* 设备示意 */
        Box(
            Modifier.fillMaxWidth().height(250.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The diagram gets the same fixed 250dp height as its Box, so the frame's geometry is
            // scaled into a constant area whatever the window size.
            AdaptiveDeviceDiagram(
                frame = frame,
                modifier = Modifier.fillMaxWidth().height(250.dp),
            )
        }
    }
}

/* ── 尺寸与铰链控件 ─────────────────────────────────────────────── */

@Composable
private fun FoldableSizeControls(
    state: FoldablePreviewState,
    onChanged: (() -> Unit)?,
) {
    // Each scrubber calls setSize with the other dimension's current value, so one drag changes
    // exactly one axis. The callback fires after every value change, not just when a drag ends.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AdaptiveSectionTitle(title = "尺寸与铰链")

        /* 宽度 */
        AdaptiveScrubber(
            label = "窗口宽度",
            value = state.widthDp,
            valueRange = 280f..1440f,
            onValueChange = {
                state.setSize(it, state.heightDp)
                onChanged?.invoke()
            },
            presets = listOf(360f, 412f, 673f, 841f, 800f, 1280f, 1440f),
        )

        /* 高度 */
        AdaptiveScrubber(
            label = "窗口高度",
            value = state.heightDp,
            valueRange = 360f..1200f,
            onValueChange = {
                state.setSize(state.widthDp, it)
                onChanged?.invoke()
            },
            presets = listOf(412f, 673f, 740f, 841f, 915f, 1280f),
        )

        /* 铰链位置（仅书本/桌面态有意义） */
        if (state.posture == DevicePosture.Book || state.posture == DevicePosture.Tabletop) {
            // The scrubber only appears for Book and Tabletop postures. Book has a vertical hinge,
            // so the ratio moves it horizontally, while Tabletop has a horizontal hinge moved
            // vertically. The ratio stays within 0.3..0.7, and unit is empty because it is a
            // fraction, not dp.
            val label = if (state.posture == DevicePosture.Book) "铰链水平位置" else "铰链垂直位置"
            AdaptiveScrubber(
                label = label,
                value = state.hingeRatio,
                valueRange = 0.3f..0.7f,
                onValueChange = {
                    state.updateHingeRatio(it)
                    onChanged?.invoke()
                },
                unit = "",
                presets = listOf(0.33f, 0.50f, 0.67f),
            )
        }

        /* 布局倾向 */
        val preference = state.preference.ordinal
        // The labels are matched to PanePreference.entries purely by position. The highlighted
        // chip is the preference's ordinal, so the enum's declaration order must stay Auto,
        // single, double, triple for labels and values to line up.
        val prefLabels = listOf("自动", "单栏", "双栏", "三栏")
        val prefValues = PanePreference.entries
        // Unlike the other pickers, an out-of-range index here falls back to Auto and still fires
        // the callback.
        val selectPref = remember(state, onChanged) {
            { idx: Int ->
                state.updatePreference(prefValues.getOrElse(idx) { PanePreference.Auto })
                onChanged?.invoke()
                Unit
            }
        }
        AdaptiveChipRow(prefLabels, preference, selectPref)
    }
}

/* ── 指标 ───────────────────────────────────────────────────────── */

@Composable
private fun FoldableMetrics(frame: AdaptiveFrame) {
    // The three tiles share the row equally by weight. Only the width-class tile is accented.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AdaptiveMetricTile(
            label = "宽度档",
            value = frame.window.widthClass.label,
            modifier = Modifier.weight(1f),
            hint = frame.window.widthClass.getRangeLabel(),
            accented = true,
        )
        AdaptiveMetricTile(
            label = "栏数",
            value = frame.strategy.paneCount.label,
            modifier = Modifier.weight(1f),
            hint = frame.strategy.mode.label,
        )
        // When a measured hinge is reported, the tile shows its width rounded to whole dp, or 0dp
        // if the hinge object itself is null. Otherwise it shows none. The hint shows the
        // orientation in either case.
        AdaptiveMetricTile(
            label = "铰链",
            value = if (frame.window.fold.hasMeasuredHinge) {
                "${frame.window.fold.hinge?.widthDp?.roundToInt() ?: 0}dp"
            } else {
                "无"
            },
            modifier = Modifier.weight(1f),
            hint = frame.window.fold.hingeOrientation.label,
        )
    }
}

/* ── 实时策略摘要 ───────────────────────────────────────────────── */

@Composable
private fun FoldableStrategySummary(frame: AdaptiveFrame) {
    // The rows below read only from the strategy and window, so every line reflects the same frame
    // as the stage and metrics.
    val strategy = frame.strategy
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AdaptiveSectionTitle(title = "实时策略", badge = strategy.rationale.label)
        AdaptiveKeyValueRow(
            label = "结论",
            value = WindowClassCatalog.summarize(frame.window),
        )
        // Roles and widths are paired by index, with widthAt(i) giving role i's width. For
        // example, two roles sized 336.6 and 312.4 give "<role0> 337dp · <role1> 312dp".
        val rolesText = strategy.roles.mapIndexed { i, role ->
            "${role.label} ${strategy.sizing.widthAt(i).roundToInt()}dp"
        }.joinToString(" · ")
        AdaptiveKeyValueRow(label = "尺寸分配", value = rolesText)
        AdaptiveKeyValueRow(label = "导航", value = strategy.navigation.label)
        // The hinge-avoidance row appears only when the strategy asks to avoid the hinge, and it
        // shows the gap in warning color.
        if (strategy.avoidHinge) {
            AdaptiveKeyValueRow(
                label = "铰链避让",
                value = "${strategy.hingeGapDp.roundToInt()}dp，栏间距吸收",
                valueColor = DsColor.warningText,
            )
        }
        // Fallback and limit warnings are grouped into one banner, which is hidden when the list
        // is empty.
        if (strategy.warnings.isNotEmpty()) {
            AdaptiveInfoBanner(
                title = "已回退 / 限制",
                description = strategy.warningsText(),
                tone = AdaptiveBannerTone.Warning,
            )
        }
        // The tabletop banner appears only for the FoldTopBottom rationale. It shows the top share
        // as a percentage, e.g. a stackedRatio of 0.55 reads as 55%.
        if (strategy.rationale == LayoutRationale.FoldTopBottom) {
            AdaptiveInfoBanner(
                title = "桌面态：上下分区",
                description = "上屏展示内容（${(strategy.stackedRatio * 100).roundToInt()}%），下屏放控制与说明；正文不会跨过横向铰链。",
                tone = AdaptiveBannerTone.Info,
            )
        }
    }
}

/* ── 铰链示意图例（姿态与布局分工 + 铰链不是 padding） ────────────── */

@Composable
private fun FoldableHingeLegend() {
    // All three legend rows pass active = false, so they always use the muted glyph colors and
    // never highlight the current posture.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AdaptiveSectionTitle(title = "姿态与布局")
        FoldableLegendRow("▯", "展开平放", "无分隔铰链，按宽度档决定 1/2/3 栏。", active = false)
        FoldableLegendRow("▯▯", "书本态", "竖向铰链把窗口分成左右两半，栏宽取实测值，第三栏会被物理遮住。", active = false)
        FoldableLegendRow("▤", "桌面态", "横向铰链把窗口分成上下两半，上屏展示、下屏控制，不纵排三栏。", active = false)
        // Canvas 铰链截面
        Box(
            Modifier
                .fillMaxWidth()
                .clip(DsShapes.sm)
                .background(DsColor.bgPress.copy(alpha = 0.18f))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The cross-section is drawn at a fixed 38° with a fixed 92×64dp size, as an
                // illustration that does not depend on the state.
                HingeCrossSection(
                    angleDeg = 38f,
                    modifier = Modifier.size(92.dp, 64.dp),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    AdaptiveText(
                        text = "铰链不是 padding",
                        style = DsType.rowTitle.copy(color = DsColor.textTitle),
                        maxLines = 1,
                    )
                    AdaptiveText(
                        text = "布局用栏间距吸收铰链；内容若跨过去，折叠时会被物理遮住。",
                        style = DsType.rowDesc.copy(color = DsColor.textHelper),
                        maxLines = 3,
                    )
                }
            }
        }
    }
}

/**
 * A single row draws a glyph inside a 30dp circle next to a title and body. The active flag
 * switches both the circle fill and the glyph color between primary and muted tones.
 */
@Composable
private fun FoldableLegendRow(
    glyph: String,
    title: String,
    body: String,
    active: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(if (active) DsColor.primarySoft else DsColor.bgPress.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center,
        ) {
            AdaptiveText(
                text = glyph,
                style = DsType.badge.copy(
                    color = if (active) DsColor.primary else DsColor.textHelper,
                    fontWeight = FontWeight.W700,
                ),
                maxLines = 1,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            AdaptiveText(
                text = title,
                style = DsType.rowTitle.copy(color = DsColor.textTitle),
                maxLines = 1,
            )
            AdaptiveText(
                text = body,
                style = DsType.rowDesc.copy(color = DsColor.textHelper),
                maxLines = 3,
            )
        }
    }
}

/* ── 铰链截面（两块分隔板 + 中央铰链盖） ─────────────────────────── */

/*
 * 用 Canvas 绘铰链截面：
 * - 左/右分隔板：两个面板，按 [angleDeg]（限制在 0..80°）上下错开，中间留窄缝
 * - 中央铰链盖：两层圆，内层用警示色高光
 * - 开铰角度弧：低透明警示色弧线
 */
@Composable
fun HingeCrossSection(
    angleDeg: Float,
    modifier: Modifier = Modifier,
) {
    // Colors are read outside the Canvas lambda because the draw scope is not composable and
    // cannot read composition values directly.
    val panelFill = DsColor.primarySoft
    val panelStroke = DsColor.primary.copy(alpha = 0.55f)
    val hingeColor = DsColor.warning
    val capColor = DsColor.lineSoft
    // All geometry is a fraction of the canvas size in pixels, except the fixed 2px gap and stroke
    // widths. For a 92×64 canvas: panelW=36.8, midY≈46.1, panelH≈7.0. At 38°,
    // openTilt=0.42·36.8·sin 38°≈9.52, so the left panel rises ≈3.3 and the right ≈6.2, and the
    // right one sits higher. At 0° both panels are level at midY. The arc's square is panelW wide
    // and centered on midY. Compose angles run clockwise from three o'clock, so 200°..340° traces
    // the upper side.
    Canvas(
        modifier = modifier,
        onDraw = {
            val w = size.width
            val h = size.height
            val panelW = w * 0.40f
            val midY = h * 0.72f                  // 铰链位于下方（内容在上方）
            val panelH = h * 0.11f
            val hingeGap = 2f

            val hingeAngle = angleDeg.coerceIn(0f, 80f)
            val openTilt = 0.42f * panelW * sin((hingeAngle * PI / 180.0).toFloat())

            // 左分隔板
            drawRoundRect(
                color = panelFill,
                topLeft = Offset(w * 0.5f - panelW - hingeGap, midY - openTilt * 0.35f),
                size = Size(panelW, panelH),
            )
            drawRoundRect(
                color = panelStroke,
                topLeft = Offset(w * 0.5f - panelW - hingeGap, midY - openTilt * 0.35f),
                size = Size(panelW, panelH),
                style = Stroke(width = 1.4f),
            )
            // 右分隔板
            drawRoundRect(
                color = panelFill,
                topLeft = Offset(w * 0.5f + hingeGap, midY - openTilt * 0.65f),
                size = Size(panelW, panelH),
            )
            drawRoundRect(
                color = panelStroke,
                topLeft = Offset(w * 0.5f + hingeGap, midY - openTilt * 0.65f),
                size = Size(panelW, panelH),
                style = Stroke(width = 1.4f),
            )
            // 中央铰链盖
            val capY = midY + panelH * 0.35f
            drawCircle(color = capColor, radius = panelH * 0.75f, center = Offset(w * 0.5f, capY))
            drawCircle(color = hingeColor, radius = panelH * 0.45f, center = Offset(w * 0.5f, capY))

            // 开铰角度弧（低透明）
            drawArc(
                color = hingeColor.copy(alpha = 0.50f),
                startAngle = 200f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(w * 0.5f - panelW * 0.5f, midY - panelW * 0.5f),
                size = Size(panelW, panelW),
                style = Stroke(width = 1f, cap = StrokeCap.Round),
            )
        },
    )
}

/* ── 迷你预览 ───────────────────────────────────────────────────── */

/**
 * 迷你可折叠预览：按预设画设备示意与栏数（无控件，纯示意）。
 */
@Composable
fun FoldableMiniPreview(
    preset: DevicePreset = DevicePresets.foldBook,
    modifier: Modifier = Modifier,
) {
    // Only size and fold come from the preset. Content shape and pane request are left to
    // rememberAdaptiveFrame's defaults, so the pane count can differ from the full preview for the
    // same device.
    val fold = preset.fold
    val frame = rememberAdaptiveFrame(
        widthDp = preset.widthDp,
        heightDp = preset.heightDp,
        fold = fold,
        observeWindow = false,
    )
    Column(
        modifier
            .fillMaxWidth()
            .clip(DsShapes.sm)
            .background(DsColor.bgPress.copy(alpha = 0.2f))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier.fillMaxWidth().height(120.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Labels are turned off because the 120dp box is too small for them. The preset name
            // and pane count appear in the row below instead.
            AdaptiveDeviceDiagram(
                frame = frame,
                modifier = Modifier.fillMaxWidth().height(120.dp),
                showLabels = false,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            AdaptiveText(
                text = preset.label,
                style = DsType.badge.copy(color = DsColor.textBody, fontWeight = FontWeight.W600),
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // The pane count comes from the computed frame, while the size label comes straight
            // from the preset, so the two can be checked against each other.
            AdaptiveText(
                text = "${frame.strategy.paneCount.label} · ${preset.sizeLabel}",
                style = DsType.badge.copy(color = DsColor.primary, fontWeight = FontWeight.W700),
                maxLines = 1,
            )
        }
    }
}
