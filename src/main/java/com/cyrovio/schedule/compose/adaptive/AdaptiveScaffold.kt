/*
 * Builds an adaptive screen shell in Jetpack Compose from an AdaptiveFrame: navigation chrome (a
 * side rail or a bottom bar), an optional top bar, and one to three content panes.
 * AdaptiveScaffold reads the frame's strategy to choose the chrome and the insets, then hands the
 * panes to AdaptivePaneGroup. AdaptivePaneGroup stacks the panes, places them side by side, splits
 * them around a hinge gap, or inserts a draggable divider. AdaptiveScaffoldState is the shared
 * state: the rail and bottom bar write the selected destination into it, and the divider writes
 * the pane fraction. rememberAdaptiveScaffoldState saves both values so they survive configuration
 * changes, and the remaining functions are small header, footer, placeholder and frame-comparison
 * helpers.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.domain.adaptive.NavigationChrome
import com.cyrovio.schedule.core.domain.adaptive.PaneArrangement
import com.cyrovio.schedule.core.domain.adaptive.PaneCount
import com.cyrovio.schedule.core.domain.adaptive.PaneRole
import com.cyrovio.schedule.core.domain.adaptive.WindowSizeClass2
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

// Remembers the adaptive scaffold state across recompositions and configuration changes.
@Composable
fun rememberAdaptiveScaffoldState(
    initialDestination: Int = 0,
    initialPaneFraction: Float = 0.38f
): AdaptiveScaffoldState {
    // Both values are saved as strings. On restore, a missing or unparsable entry falls back to
    // destination 0 and fraction 0.38, not to the caller's initial values.
    val saver = listSaver<AdaptiveScaffoldState, String>(
        save = { listOf(it.selectedDestination.toString(), it.paneFraction.toString()) },
        restore = {
            AdaptiveScaffoldState(
                it.getOrNull(0)?.toIntOrNull() ?: 0,
                it.getOrNull(1)?.toFloatOrNull() ?: 0.38f
            )
        }
    )
    // The initializer runs only when nothing was saved, so initialDestination and
    // initialPaneFraction affect the first creation only; passing different values later does not
    // reset an existing state.
    return rememberSaveable(saver = saver) {
        AdaptiveScaffoldState(
            initialDestination,
            initialPaneFraction
        )
    }
}

/**
 * Top-level screen shell: the optional top bar, then a row of side rail plus padded pane area,
 * then the optional bottom bar. Selection and divider drags are written into state before the
 * caller is notified.
 */
@Composable
fun AdaptiveScaffold(
    frame: AdaptiveFrame,
    primary: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    secondary: (@Composable () -> Unit)? = null,
    tertiary: (@Composable () -> Unit)? = null,
    destinations: List<AdaptiveDestination> = emptyList(),
    onDestinationSelected: (Int) -> Unit = {},
    topBar: (@Composable () -> Unit)? = null,
    state: AdaptiveScaffoldState = rememberAdaptiveScaffoldState(),
    onBack: (() -> Boolean)? = null,
    applyTopInsetWhenNoBar: Boolean = true,
    applySystemInsets: Boolean = true,
) {
    if (onBack != null) {
        // The handler stays enabled whenever onBack is given, so it takes every back press, and
        // the Boolean that onBack returns is discarded by the wrapper. Keying remember on onBack
        // rebuilds the wrapper only when a different lambda is passed.
        BackHandler(enabled = true, onBack = remember(onBack) { { onBack() } })
    }

    val strategy = frame.strategy
    // Side navigation is only shown on windows at least 600dp wide.
    val navigationVisible =
        destinations.isNotEmpty() &&
            strategy.navigation.occupiesWidth &&
            frame.window.widthDp >= 600f
    // Unlike the rail, the bottom bar has no width threshold; it shows for any window whose
    // strategy picks BottomBar, as long as destinations exist.
    val bottomNavigationVisible = destinations.isNotEmpty() &&
        strategy.navigation == NavigationChrome.BottomBar
    // With a top bar present, no top inset is added here; without one, the status-bar safe inset
    // is applied unless applyTopInsetWhenNoBar is false.
    val topInset = if (topBar != null) 0.dp else if (applyTopInsetWhenNoBar) DsInset.safeTop() else 0.dp
    // When the bottom bar is shown, it pads itself with navSafeBottom, so the content area drops
    // the frame's bottom content inset and leaves the bottom edge to the bar.
    val bottomInset = if (bottomNavigationVisible) 0.dp else frame.insets.content.bottom.dp
    // Shared by the rail and the bottom bar; setting applySystemInsets to false lets both run to
    // the bottom edge.
    val navSafeBottom = if (applySystemInsets) DsInset.safeBottom() else 0.dp

    Column(
        modifier
            .fillMaxSize()
            .background(DsColor.bgPage),
    ) {
        topBar?.invoke()
        // Weight 1 gives the rail and pane area all the height left after the top bar and bottom
        // bar have measured themselves.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            if (navigationVisible) {
                AdaptiveNavigationRail(
                    destinations = destinations,
                    selectedIndex = state.selectedDestination,
                    onSelect = remember(state, onDestinationSelected) {
                        { index ->
                            state.selectDestination(index)
                            // State is updated first, so the selection highlight moves even if the
                            // caller's callback does nothing.
                            onDestinationSelected(index)
                        }
                    },
                    extended = strategy.navigation == NavigationChrome.ExtendedNavigationRail,
                    bottomInset = navSafeBottom,
                )
            }
            // Left, right and bottom insets come from the frame, and the extra 8dp of vertical
            // padding always separates the panes from the bars.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(
                        start = frame.insets.content.left.dp,
                        top = topInset,
                        end = frame.insets.content.right.dp,
                        bottom = bottomInset,
                    )
                    .padding(vertical = 8.dp),
            ) {
                AdaptivePaneGroup(
                    frame = frame,
                    primary = primary,
                    modifier = Modifier.weight(1f),
                    secondary = secondary,
                    tertiary = tertiary,
                    fraction = state.paneFraction,
                    onFractionChange =
                        if (strategy.supportsDragHandle) {
                            // Drag updates go straight into state. When the strategy has no drag
                            // handle, passing null makes AdaptivePaneGroup use fixed widths and
                            // draw no divider.
                            remember(state) { { fraction -> state.updatePaneFraction(fraction) } }
                        } else {
                            null
                        },
                )
            }
        }
        if (bottomNavigationVisible) {
            AdaptiveBottomBar(
                destinations = destinations,
                selectedIndex = state.selectedDestination,
                onSelect = remember(state, onDestinationSelected) {
                    { index ->
                        state.selectDestination(index)
                        onDestinationSelected(index)
                    }
                },
                bottomInset = navSafeBottom,
            )
        }
    }
}

/**
 * Lays out the panes of an adaptive frame: the primary, secondary and tertiary content,
 * arranged stacked or side by side around any hinge gap, with an optional draggable
 * divider when [onFractionChange] is given.
 */
@Composable
fun AdaptivePaneGroup(
    frame: AdaptiveFrame,
    primary: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    secondary: @Composable (() -> Unit)? = null,
    tertiary: @Composable (() -> Unit)? = null,
    fraction: Float = 0.38f,
    onFractionChange: ((Float) -> Unit)? = null,
) {
    val strategy = frame.strategy
    // For a single-pane strategy, or when there is no secondary pane, only primary is drawn and
    // any tertiary content is ignored.
    if (strategy.isSinglePane || secondary == null) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) { primary() }
        return
    }

    if (strategy.arrangement == PaneArrangement.Stacked) {
        // Strategy widths serve here only as height weights, floored at 1 so a zero width never
        // reaches weight(). For example, widths 300 and 500 split the height 3:5, while 0 and 0
        // give an even split.
        val primaryWeight = strategy.sizing.widthAt(0).coerceAtLeast(1f)
        val secondaryWeight = strategy.sizing.widthAt(1).coerceAtLeast(1f)
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .weight(primaryWeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) { primary() }
            // A hinge gap is drawn only when the fold reports a measured hinge; otherwise a plain
            // gap of at least 8dp separates the panes. Stacked mode never shows tertiary content
            // or a divider.
            if (frame.window.fold.hasMeasuredHinge && strategy.hingeGapDp > 0f) {
                AdaptiveHingeGap(false, strategy.hingeGapDp.dp)
            } else {
                Spacer(Modifier.height(strategy.gapDp.dp.coerceAtLeast(8.dp)))
            }
            Box(
                modifier = Modifier
                    .weight(secondaryWeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) { secondary() }
        }
        return
    }

    val viewportWidth = strategy.sizing.availableWidthDp
    val avoidedHingeGap = if (strategy.avoidHinge && strategy.hingeGapDp > 0f) {
        strategy.hingeGapDp
    } else {
        0f
    }
    // When the hinge is avoided, its gap replaces the normal spacing, so gap is 0; otherwise the
    // spacing is at least 8dp.
    val gap = if (avoidedHingeGap > 0f) 0f else strategy.gapDp.coerceAtLeast(8f)
    // Width shared by the panes beside the hinge, floored at 1 so the fraction maths and the
    // divider's division never see zero or a negative width.
    val contentWidth = (viewportWidth - avoidedHingeGap).coerceAtLeast(1f)
    val showTertiary = strategy.isThreePane && tertiary != null
    // The primary width follows the draggable fraction only in the two-pane layout without a hinge gap.
    val primaryWidth = if (showTertiary || onFractionChange == null || avoidedHingeGap > 0f) {
        strategy.sizing.widthAt(0)
    } else {
        // Example: an availableWidthDp of 1000, with no hinge and a fraction of 0.38, gives a
        // 380dp primary pane. A stored fraction of 0.9 is clamped to 0.62, giving 620dp, and the
        // divider and secondary pane share what is left.
        val boundedFraction = fraction.coerceIn(0.24f, 0.62f)
        (contentWidth * boundedFraction).coerceAtLeast(1f)
    }
    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(primaryWidth.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) { primary() }
        // This branch is checked first, so whenever a hinge is avoided, the tertiary pane and the
        // divider are not shown, even under a three-pane strategy.
        if (avoidedHingeGap > 0f) {
            AdaptiveHingeGap(true, avoidedHingeGap.dp)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) { secondary() }
        } else if (showTertiary) {
            // In three-pane mode, the secondary pane uses its fixed strategy width and the
            // tertiary pane takes the remaining width.
            Spacer(Modifier.width(gap.dp.coerceAtLeast(8.dp)))
            Box(
                modifier = Modifier
                    .width(strategy.sizing.widthAt(1).dp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) { secondary() }
            Spacer(Modifier.width(gap.dp.coerceAtLeast(8.dp)))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) { tertiary() }
        } else if (onFractionChange != null) {
            // The delta arrives from AdaptivePaneDivider already in dp, so dividing it by
            // contentWidth in dp turns it into a fraction change; dragging 50dp across 1000dp adds
            // 0.05. The sum is passed on unclamped, since clamping happens when primaryWidth is
            // computed. Keying remember on fraction rebuilds the lambda after each update, so the
            // next delta adds to the latest value.
            val onDividerDrag = remember(fraction, contentWidth, onFractionChange) {
                { deltaPx: Float ->
                    onFractionChange(fraction + deltaPx / contentWidth)
                }
            }
            AdaptivePaneDivider(onDividerDrag)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) { secondary() }
        } else {
            Spacer(Modifier.width(gap.dp.coerceAtLeast(8.dp)))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) { secondary() }
        }
    }
}

// Adds a drag offset, scaled by the available width (at least 1), to the current value.
private fun adaptivePaneGroupStep(delta: Float, width: Float, onDelta: (Float) -> Unit, offset: Float) {
    // Example: a delta of 0.38, a width of 1000 and an offset of 50 give 0.43. A width of 0 or
    // less is treated as 1, so the offset is added whole.
    onDelta(delta + offset / width.coerceAtLeast(1f))
}

/**
 * Draws a 14dp-wide drag target around a 2dp line and reports each horizontal drag step in dp. It
 * keeps no fraction of its own and leaves the caller to turn the steps into a new split.
 */
@Composable
fun AdaptivePaneDivider(
    onDelta: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // pointerInput is keyed on Unit, so the gesture detector is not restarted mid-drag. Reading
    // onDelta through updated state still calls the newest lambda, which matters because the
    // caller rebuilds it on each fraction change.
    val currentOnDelta by rememberUpdatedState(onDelta)
    val lineSoft = DsColor.lineSoft
    val highlight = DsColor.primary.copy(alpha = 0.5f)
    Box(
        modifier = modifier
            .width(14.dp)
            .fillMaxHeight()
            .pointerInput(Unit) {
                // Each change is consumed, so enclosing gesture handlers do not also react to the
                // same horizontal drag.
                detectHorizontalDragGestures { change, dragAmount ->
                    change.consume()
                    currentOnDelta(with(density) { dragAmount.toDp().value }) // 外部可消费横向拖动来调节左右 pane 比例。
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.fillMaxHeight().width(2.dp)) { // 画一条极细分隔线和中部高亮，模拟可拖拽 resize。
            // A corner radius of half the line width rounds both ends. The base spans 6% to 94% of
            // the height, and the highlight spans 38% to 62%, centred.
            drawRoundRect(
                color = lineSoft,
                topLeft = Offset(0f, size.height * 0.06f),
                size = Size(size.width, size.height * 0.88f),
                cornerRadius = CornerRadius(size.width * 0.5f, size.width * 0.5f),
            ) // 底色几乎贯穿整列。
            drawRoundRect(
                color = highlight,
                topLeft = Offset(0f, size.height * 0.38f),
                size = Size(size.width, size.height * 0.24f),
                cornerRadius = CornerRadius(size.width * 0.5f, size.width * 0.5f),
            ) // 中段高亮提示用户“这里可拖”。
        }
    }
}

// Navigation rail: a bordered, fixed-width column that lists the destinations and
// reports which one the user picks.
@Composable
fun AdaptiveNavigationRail(
    destinations: List<AdaptiveDestination>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    extended: Boolean = false,
    bottomInset: Dp = DsInset.safeBottom()
) {
    // Width is 196dp when extended and 76dp when collapsed. The background is drawn before the
    // bottom padding, so the glass fill also covers the inset area.
    Column(
        modifier = modifier
            .width(if (extended) 196.dp else 76.dp)
            .fillMaxHeight()
            .background(DsColor.glass)
            .border(width = 0.dp, color = DsColor.glassBorder)
            .padding(top = 8.dp, bottom = bottomInset)
            .padding(horizontal = if (extended) 12.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (extended) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // Each click lambda is remembered per index and onSelect, so items keep a stable callback
        // across recompositions.
        destinations.forEachIndexed { index, destination ->
            val onClick = remember(onSelect, index) { { onSelect(index) } }
            AdaptiveNavItem(
                destination = destination,
                selected = index == selectedIndex,
                extended = extended,
                onClick = onClick
            )
        }
    }
}

// Draws a single navigation item, with its haptic click, its highlighted circle
// and an optional text label.
@Composable
private fun AdaptiveNavItem(
    destination: AdaptiveDestination,
    selected: Boolean,
    extended: Boolean,
    onClick: () -> Unit,
) {
    val haptic = rememberDsHaptic()
    // Unselected items get a fully transparent glass colour rather than no background.
    val bg = if (selected) DsColor.primarySoft else DsColor.glass.copy(alpha = 0f)
    val tint = if (selected) DsColor.primary else DsColor.textHelper

    // clip comes before background and clickable, so both the fill and the click indication follow
    // the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DsRadius.sm))
            .background(bg)
            .clickable {
                // Haptic feedback fires on every click, including a click on the item that is
                // already selected.
                haptic(DsHapticType.VirtualKey)
                onClick()
            }
            .padding(
                horizontal = if (extended) 10.dp else 0.dp,
                vertical = 8.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A fixed 44dp circle holds the destination glyph; selected items get a tinted border and
        // the rest get the glass border.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (selected) DsColor.primarySoft else DsColor.bgPress.copy(alpha = 0.34f))
                .border(
                    width = 1.dp,
                    color = if (selected) DsColor.primary.copy(alpha = 0.4f) else DsColor.glassBorder,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            AdaptiveText(
                destination.glyph,
                style = DsType.rowTitle.copy(color = tint, fontWeight = FontWeight.W700),
                maxLines = 1
            )
        }
        // Labels appear only in the extended rail; the collapsed rail shows just the glyph circle.
        if (extended) {
            AdaptiveText(
                destination.label,
                style = DsType.rowTitle.copy(
                    color = if (selected) DsColor.textTitle else DsColor.textBody,
                    fontWeight = if (selected) FontWeight.W700 else FontWeight.W500
                ),
                maxLines = 1
            )
        }
    }
}

// Bottom navigation bar: one clickable column per destination, highlighting the selected one
// and reporting selection changes.
@Composable
fun AdaptiveBottomBar(
    destinations: List<AdaptiveDestination>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = DsInset.safeBottom(),
) {
    // One haptic handle is shared by all items in the bar.
    val haptic = rememberDsHaptic()
    // The fill and border are applied before the bottom inset padding, so the bar's background
    // reaches the screen edge while the items sit above the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DsColor.glassStrong)
            .border(1.dp, DsColor.glassBorder)
            .padding(bottom = bottomInset)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        destinations.forEachIndexed { index, destination ->
            val selected = index == selectedIndex
            val primary = if (selected) DsColor.primary else DsColor.textHelper
            // Equal weights give every destination the same width, whatever the length of its
            // label.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(DsRadius.sm))
                    .clickable {
                        // Uses a segment-tick haptic rather than the rail's virtual-key one, and
                        // fires on every tap, even on the selected destination.
                        haptic(DsHapticType.SegmentTick)
                        onSelect(index)
                    }
                    .padding(vertical = 3.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 选中态背景：选中用 primarySoft 实填充，未选中为透明背景。
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(if (selected) DsColor.primarySoft else DsColor.glass.copy(alpha = 0f)),
                    contentAlignment = Alignment.Center,
                ) {
                    AdaptiveText(
                        text = destination.glyph,
                        style = DsType.badge.copy(color = primary, fontWeight = FontWeight.W700),
                        maxLines = 1,
                    )
                }
                // The label is always shown here, limited to one line, and switches to weight W700
                // only when selected.
                AdaptiveText(
                    text = destination.label,
                    style = DsType.badge.copy(
                        color = primary,
                        fontWeight = if (selected) FontWeight.W700 else FontWeight.Normal,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A header with a title, an optional subtitle and a back action; its action slot shows the badge,
 * when one is given, before any trailing content.
 */
@Composable
fun AdaptiveTopBar(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    badge: String? = null,
    badgeKind: DsBadgeKind = DsBadgeKind.Primary,
    onBack: (() -> Unit)? = null,
    applyStatusInset: Boolean = true,
    applySideInsets: Boolean = true,
    trailing: (@Composable () -> Unit)? = null
) {
    AdaptiveScreenHeader(
        title = title,
        subtitle = subtitle,
        modifier = modifier,
        onBack = onBack,
        actions = {
            if (badge != null) {
                DsBadge(text = badge, kind = badgeKind)
            }
            trailing?.invoke()
        },
        applyStatusInset = applyStatusInset,
        applySideInsets = applySideInsets
    )
}

/**
 * A top-bar action drawn as a chip that is never marked as selected.
 */
@Composable
fun AdaptiveTopBarAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    AdaptiveChip(
        label = label,
        selected = false,
        modifier = modifier,
        enabled = enabled,
        onClick = onClick
    )
}

/**
 * 单栏自适应列(内容居中 + 宽度约束)。
 */
@Composable
fun AdaptiveSinglePaneColumn(
    frame: AdaptiveFrame,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Example: a contentMaxWidthDp of 840 with insets.content.horizontal of 48 caps the column at
    // 792dp. The cap never drops below 240dp, even in narrow frames.
    val maxWidth = (frame.window.contentMaxWidthDp - frame.insets.content.horizontal)
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // fillMaxWidth after widthIn fills the available width up to the cap, and the parent's
        // centred alignment places the capped box in the middle.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth.coerceAtLeast(240f).dp)
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) { content() }
    }
}

/** 底部状态栏：左侧为窗口描述，右侧为当前窗格数与导航形态。 */
@Composable
fun AdaptiveStatusFooter(frame: AdaptiveFrame, modifier: Modifier = Modifier) {
    val window = frame.window
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DsColor.bgPress.copy(alpha = 0.24f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The window description takes the leftover width and is cut to one line, so the pane and
        // navigation labels on the right stay whole.
        AdaptiveText(
            window.describe(),
            style = DsType.badge.copy(color = DsColor.textHelper, fontWeight = FontWeight.Normal),
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        AdaptiveText(
            "${frame.strategy.paneCount.label} · ${frame.strategy.navigation.label}",
            style = DsType.badge.copy(color = DsColor.primary, fontWeight = FontWeight.W700),
            maxLines = 1,
        )
    }
}

/** 判断两帧之间窗格数、排列方式、总宽度或折叠姿态是否有变化；没有上一帧时视为无变化。 */
fun onlyPaneGeometryChanged(previous: AdaptiveFrame?, next: AdaptiveFrame): Boolean {
    if (previous == null) return false
    // Returns true as soon as any one of the four properties differs. Widths within 0.5dp count as
    // equal, so 600.2 against 600.6 is no change, while 600.0 against 601.0 is a change.
    return previous.strategy.paneCount != next.strategy.paneCount ||
        previous.strategy.arrangement != next.strategy.arrangement ||
        abs(previous.strategy.sizing.totalWidthDp - next.strategy.sizing.totalWidthDp) > 0.5f ||
        previous.window.fold.posture != next.window.fold.posture
}

/** Pane 角色序。 */
fun paneOrdinal(role: PaneRole): Int = when (role) {
    // Numbering starts at 1: list, then detail, then supporting.
    PaneRole.List -> 1
    PaneRole.Detail -> 2
    PaneRole.Supporting -> 3
}

/** 按窗格数量与位置给出占位标题。 */
fun panePlaceholderTitle(count: PaneCount, index: Int): String = when (count) {
    // In the two-pane case, every index other than 0, including negative ones, gets the detail
    // title; in the three-pane case, any index outside 0 and 1 gets the inspector title.
    PaneCount.One -> "主内容"
    PaneCount.Two -> if (index == 0) "列表" else "详情"
    PaneCount.Three -> when (index) {
        0 -> "列表"
        1 -> "详情"
        else -> "检查器"
    }
}

/** 空面板占位。 */
@Composable
fun AdaptiveNoPaneHint(window: WindowSizeClass2, modifier: Modifier = Modifier) {
    // Dimensions are truncated by toInt, so a 411.7 by 891.9 window shows as 411×891.
    AdaptiveEmptyPane(
        title = "还没有内容",
        description = "当前窗口 ${window.widthDp.toInt()}×${window.heightDp.toInt()}dp，放入一个主窗格即可开始布局。",
        modifier = modifier,
    )
}
