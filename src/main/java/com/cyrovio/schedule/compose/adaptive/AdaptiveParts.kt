package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.adaptive.ContentShape
import com.cyrovio.schedule.core.domain.adaptive.EdgeInsets
import com.cyrovio.schedule.core.domain.adaptive.FoldableState
import com.cyrovio.schedule.core.domain.adaptive.InsetSnapshot
import com.cyrovio.schedule.core.domain.adaptive.InsetsPolicy
import com.cyrovio.schedule.core.domain.adaptive.InsetsRequest
import com.cyrovio.schedule.core.domain.adaptive.LayoutRequest
import com.cyrovio.schedule.core.domain.adaptive.LayoutStrategyResolver
import com.cyrovio.schedule.core.domain.adaptive.MultiWindowState
import com.cyrovio.schedule.core.domain.adaptive.NavigationChrome
import com.cyrovio.schedule.core.domain.adaptive.OrientationContent
import com.cyrovio.schedule.core.domain.adaptive.OrientationPolicy
import com.cyrovio.schedule.core.domain.adaptive.OrientationRequest
import com.cyrovio.schedule.core.domain.adaptive.PaneArrangement
import com.cyrovio.schedule.core.domain.adaptive.PanePreference
import com.cyrovio.schedule.core.domain.adaptive.WindowBounds
import com.cyrovio.schedule.core.domain.adaptive.WindowSizeClass2
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * 一帧自适应环境：[observeWindow] 为 true 时读当前窗口（配置里的宽高 dp、字体缩放与系统 inset），
 * 否则用给定的 [widthDp]×[heightDp] 与 [fold] 模拟一个窗口（预览台用）。
 * 布局策略、inset 方案与方向决定都由 core/domain/adaptive 的规则算出。
 */
@Composable
fun rememberAdaptiveFrame(
    widthDp: Float = Float.NaN,
    heightDp: Float = Float.NaN,
    fold: FoldableState = FoldableState.None,
    contentShape: ContentShape = ContentShape.ListDetail,
    paneRequest: PanePreference = PanePreference.Auto,
    observeWindow: Boolean = true,
): AdaptiveFrame {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val width = if (observeWindow || !widthDp.isFinite()) configuration.screenWidthDp.toFloat() else widthDp
    val height = if (observeWindow || !heightDp.isFinite()) configuration.screenHeightDp.toFloat() else heightDp
    val fontScale = configuration.fontScale
    val snapshot = if (observeWindow) {
        InsetSnapshot(
            statusBars = WindowInsets.statusBars.toEdgeInsets(density, direction),
            navigationBars = WindowInsets.navigationBars.toEdgeInsets(density, direction),
            displayCutout = WindowInsets.displayCutout.toEdgeInsets(density, direction),
            ime = WindowInsets.ime.toEdgeInsets(density, direction),
        )
    } else {
        InsetSnapshot.Zero
    }
    return remember(width, height, fontScale, fold, contentShape, paneRequest, snapshot, observeWindow) {
        val window = WindowSizeClass2.from(width, height, fontScale, fold)
        val multiWindow = MultiWindowState(
            bounds = WindowBounds(widthDp = window.widthDp, heightDp = window.heightDp),
            displayWidthDp = window.widthDp,
            displayHeightDp = window.heightDp,
            fontScale = fontScale,
            fold = window.fold,
        )
        val strategy = LayoutStrategyResolver.resolve(
            LayoutRequest(window = window, content = contentShape, preference = paneRequest, isMultiWindow = multiWindow.isMultiWindow),
        )
        val insets = InsetsPolicy.resolve(
            InsetsRequest(
                snapshot = snapshot,
                windowWidthDp = window.widthDp,
                windowHeightDp = window.heightDp,
                bottomBarDrawn = strategy.navigation == NavigationChrome.BottomBar,
                railDrawn = strategy.navigation.occupiesWidth,
                imeVisible = snapshot.hasIme,
                imeFraction = if (snapshot.hasIme) 1f else 0f,
                fold = window.fold,
                fontScale = fontScale,
            ),
        )
        val orientation = OrientationPolicy.resolve(
            OrientationRequest(window = window, content = OrientationContent.Schedule, isMultiWindow = multiWindow.isMultiWindow),
        )
        AdaptiveFrame(window, strategy, insets, multiWindow, orientation, isSimulated = !observeWindow, contentShape = contentShape)
    }
}

private fun WindowInsets.toEdgeInsets(density: Density, direction: LayoutDirection): EdgeInsets = with(density) {
    EdgeInsets(
        left = getLeft(density, direction).toDp().value,
        top = getTop(density).toDp().value,
        right = getRight(density, direction).toDp().value,
        bottom = getBottom(density).toDp().value,
    )
}

/** 自适应组件共用的文字：即 [DsText]。 */
@Composable
fun AdaptiveText(
    text: String,
    style: TextStyle? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) = DsText(text, style, modifier, maxLines)

/** 分节标题，右侧可带徽标。 */
@Composable
fun AdaptiveSectionTitle(title: String, modifier: Modifier = Modifier, badge: String? = null) {
    Row(modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        AdaptiveText(title, DsType.title.copy(color = DsColor.textTitle), Modifier.weight(1f), maxLines = 1)
        if (badge != null) DsBadge(badge, DsBadgeKind.Primary)
    }
}

/** 页头：返回、标题/副标题与右侧操作。 */
@Composable
fun AdaptiveScreenHeader(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
    applyStatusInset: Boolean = true,
    applySideInsets: Boolean = true,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = if (applyStatusInset) DsInset.safeTop() else 0.dp)
            .padding(horizontal = if (applySideInsets) 16.dp else 0.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (onBack != null) AdaptiveChip(label = "返回", onClick = onBack)
        Column(Modifier.weight(1f)) {
            AdaptiveText(title, DsType.pageTitle, maxLines = 1)
            if (subtitle != null) AdaptiveText(subtitle, DsType.helper.copy(color = DsColor.textHelper), maxLines = 1)
        }
        actions()
    }
}

/** 胶囊选择片。 */
@Composable
fun AdaptiveChip(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    AdaptiveText(
        label,
        DsType.badge.copy(
            color = if (!enabled) DsColor.textHelper else if (selected) DsColor.primary else DsColor.textBody,
            fontWeight = if (selected) FontWeight.W700 else FontWeight.W500,
        ),
        modifier
            .clip(CircleShape)
            .background(if (selected) DsColor.primarySoft else DsColor.bgPress.copy(alpha = 0.3f))
            .border(1.dp, if (selected) DsColor.primary.copy(alpha = 0.4f) else DsColor.glassBorder, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        maxLines = 1,
    )
}

/** 一行单选片：[selected] 为选中下标，点选回调下标。 */
@Composable
fun AdaptiveChipRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { index, label -> AdaptiveChip(label = label, selected = index == selected, onClick = { onSelect(index) }) }
    }
}

/** 左标签、右数值的一行。 */
@Composable
fun AdaptiveKeyValueRow(label: String, value: String, modifier: Modifier = Modifier, valueColor: Color = DsColor.textBody) {
    Row(modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        AdaptiveText(label, DsType.rowDesc.copy(color = DsColor.textHelper), maxLines = 1)
        AdaptiveText(value, DsType.rowDesc.copy(color = valueColor), Modifier.weight(1f), maxLines = 3)
    }
}

/** 窗格空态：标题 + 说明。 */
@Composable
fun AdaptiveEmptyPane(title: String, description: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        AdaptiveText(title, DsType.rowTitle.copy(color = DsColor.textTitle), maxLines = 1)
        Spacer(Modifier.height(4.dp))
        AdaptiveText(description, DsType.helper.copy(color = DsColor.textHelper), maxLines = 3)
    }
}

/** 小指标块：标签、数值与提示。 */
@Composable
fun AdaptiveMetricTile(label: String, value: String, modifier: Modifier = Modifier, hint: String? = null, accented: Boolean = false) {
    Column(
        modifier
            .clip(RoundedCornerShape(DsRadius.sm))
            .background(if (accented) DsColor.primarySoft else DsColor.bgPress.copy(alpha = 0.24f))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        AdaptiveText(label, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
        AdaptiveText(value, DsType.rowTitle.copy(color = if (accented) DsColor.primary else DsColor.textTitle, fontWeight = FontWeight.W700), maxLines = 1)
        if (hint != null) AdaptiveText(hint, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
    }
}

/** 提示条，按 [tone] 着色。 */
@Composable
fun AdaptiveInfoBanner(title: String, description: String, modifier: Modifier = Modifier, tone: AdaptiveBannerTone = AdaptiveBannerTone.Info) {
    val color = when (tone) {
        AdaptiveBannerTone.Info -> DsColor.info
        AdaptiveBannerTone.Success -> DsColor.success
        AdaptiveBannerTone.Warning -> DsColor.warning
        AdaptiveBannerTone.Error -> DsColor.error
    }
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(DsRadius.sm)).background(color.copy(alpha = 0.12f)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        AdaptiveText(title, DsType.rowTitle.copy(color = color, fontWeight = FontWeight.W700), maxLines = 1)
        AdaptiveText(description, DsType.rowDesc.copy(color = DsColor.textBody), maxLines = 4)
    }
}

/** 带标题栏与角标的窗格外框。 */
@Composable
fun AdaptivePaneSurface(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    stampText: String? = null,
    stampKind: DsBadgeKind = DsBadgeKind.Neutral,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(DsRadius.group))
            .background(DsColor.bgCard)
            .border(1.dp, DsColor.glassBorder, RoundedCornerShape(DsRadius.group))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                AdaptiveText(title, DsType.rowTitle.copy(color = DsColor.textTitle, fontWeight = FontWeight.W700), maxLines = 1)
                if (subtitle != null) AdaptiveText(subtitle, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            }
            if (stampText != null) DsBadge(stampText, stampKind)
        }
        content()
    }
}

/** 铰链占位：[vertical] 为竖直铰链（左右两栏之间）时占宽，否则占高。 */
@Composable
fun AdaptiveHingeGap(vertical: Boolean, size: Dp, modifier: Modifier = Modifier) {
    Box(
        (if (vertical) modifier.width(size).fillMaxHeight() else modifier.height(size).fillMaxWidth())
            .background(DsColor.lineSoft.copy(alpha = 0.5f)),
    )
}

/**
 * 数值拨杆：标签与当前值、可拖/可点的轨道、预设值快捷片。拖动吸附到 [presets]。
 */
@Composable
fun AdaptiveScrubber(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    unit: String = "dp",
    presets: List<Float> = emptyList(),
    enabled: Boolean = true,
) {
    val min = valueRange.start
    val max = valueRange.endInclusive
    val trackWidth = remember { Ref.FloatRef() }
    val current = rememberUpdatedState(value)
    val change = rememberUpdatedState(onValueChange)
    fun format(v: Float) = if (unit.isEmpty()) "%.2f".format(v) else "${v.roundToInt()}$unit"
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AdaptiveText(label, DsType.rowDesc.copy(color = DsColor.textBody), Modifier.weight(1f), maxLines = 1)
            AdaptiveText(format(value), DsType.rowDesc.copy(color = DsColor.primary, fontWeight = FontWeight.W700), maxLines = 1)
        }
        val primary = DsColor.primary
        val line = DsColor.lineSoft
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .onSizeChanged { trackWidth.element = it.width.toFloat() }
                .pointerInput(enabled, min, max, block = scrubberTapHandler(enabled, trackWidth, min, max, change))
                .pointerInput(enabled, min, max, presets, block = scrubberDragHandler(enabled, trackWidth, max, min, presets, current, change)),
        ) {
            val y = size.height / 2f
            val fraction = if (max > min) ((current.value - min) / (max - min)).coerceIn(0f, 1f) else 0f
            drawLine(line, Offset(0f, y), Offset(size.width, y), strokeWidth = 4.dp.toPx())
            drawLine(primary, Offset(0f, y), Offset(size.width * fraction, y), strokeWidth = 4.dp.toPx())
            drawCircle(primary, radius = 8.dp.toPx(), center = Offset(size.width * fraction, y))
        }
        if (presets.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                presets.forEach { p -> AdaptiveChip(label = format(p), selected = kotlin.math.abs(p - value) < 0.005f * (max - min), enabled = enabled, onClick = { onValueChange(p.coerceIn(min, max)) }) }
            }
        }
    }
}

/**
 * 设备示意：按窗口宽高比画外框，铰链画成横/竖条，按策略的栏宽（或堆叠高）画出各窗格。
 */
@Composable
fun AdaptiveDeviceDiagram(frame: AdaptiveFrame, modifier: Modifier = Modifier, showLabels: Boolean = true) {
    val strategy = frame.strategy
    val window = frame.window
    val outline = DsColor.glassBorder
    val pane = DsColor.primarySoft
    val paneEdge = DsColor.primary.copy(alpha = 0.5f)
    val hingeColor = DsColor.warning.copy(alpha = 0.6f)
    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            val scale = minOf(size.width / window.widthDp, size.height / window.heightDp)
            val w = window.widthDp * scale
            val h = window.heightDp * scale
            val origin = Offset((size.width - w) / 2f, (size.height - h) / 2f)
            drawRoundRect(outline, origin, Size(w, h), CornerRadius(12f, 12f), style = Stroke(2.dp.toPx()))
            val nav = strategy.navigation.widthDp * scale
            var cursor = if (strategy.arrangement == PaneArrangement.Stacked) origin.y else origin.x + nav
            strategy.roles.indices.forEach { i ->
                val extent = strategy.sizing.widthAt(i) * scale
                val (topLeft, paneSize) = if (strategy.arrangement == PaneArrangement.Stacked) {
                    Offset(origin.x + 4f, cursor + 4f) to Size(w - 8f, extent - 8f)
                } else {
                    Offset(cursor + 4f, origin.y + 4f) to Size(extent - 8f, h - 8f)
                }
                if (paneSize.width > 0f && paneSize.height > 0f) {
                    drawRoundRect(pane, topLeft, paneSize, CornerRadius(8f, 8f))
                    drawRoundRect(paneEdge, topLeft, paneSize, CornerRadius(8f, 8f), style = Stroke(1.dp.toPx()))
                }
                cursor += extent + (if (strategy.avoidHinge) strategy.hingeGapDp else strategy.gapDp) * scale
            }
            window.fold.hinge?.takeIf { window.fold.hasMeasuredHinge }?.let { hinge ->
                drawRect(hingeColor, Offset(origin.x + hinge.leftDp * scale, origin.y + hinge.topDp * scale), Size(hinge.widthDp * scale, hinge.heightDp * scale))
            }
        }
        if (showLabels) {
            AdaptiveText(
                "${window.widthDp.roundToInt()}×${window.heightDp.roundToInt()}dp · ${strategy.paneCount.label}",
                DsType.badge.copy(color = DsColor.textHelper),
                Modifier.align(Alignment.BottomCenter).padding(4.dp),
                maxLines = 1,
            )
        }
    }
}
