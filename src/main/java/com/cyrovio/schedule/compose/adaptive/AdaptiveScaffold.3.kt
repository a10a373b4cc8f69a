package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.domain.adaptive.PaneArrangement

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
    // Without a secondary pane, tertiary is never shown either.
    if (strategy.isSinglePane || secondary == null) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) { primary() }
        return
    }

    if (strategy.arrangement == PaneArrangement.Stacked) {
        // Modifier.weight rejects values that are not positive, so zero or negative sizing widths
        // are raised to 1.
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
            // The hinge gap is used only for a measured hinge with a positive gap. Otherwise a
            // spacer of at least 8 dp is used.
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
    // When a hinge gap is avoided, the hinge itself separates the panes, so no extra gap is added.
    val gap = if (avoidedHingeGap > 0f) 0f else strategy.gapDp.coerceAtLeast(8f)
    // The minimum of 1 keeps the drag division by contentWidth away from zero and negative values.
    val contentWidth = (viewportWidth - avoidedHingeGap).coerceAtLeast(1f)
    val showTertiary = strategy.isThreePane && tertiary != null
    // The primary width follows the draggable fraction only in the two-pane layout without a hinge gap.
    val primaryWidth = if (showTertiary || onFractionChange == null || avoidedHingeGap > 0f) {
        strategy.sizing.widthAt(0)
    } else {
        // The clamp keeps both panes usable. With a content width of 800, fraction 0.38 gives a
        // 304 dp primary, and fraction 0.9 is treated as 0.62, giving 496 dp.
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
        // Across a hinge, only primary and secondary are shown, with no divider. Tertiary is
        // dropped even in a three-pane strategy.
        if (avoidedHingeGap > 0f) {
            AdaptiveHingeGap(true, avoidedHingeGap.dp)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) { secondary() }
        } else if (showTertiary) {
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
            // The lambda is rebuilt whenever fraction, contentWidth or the callback change, so
            // each drag step adds to the current fraction. A delta of 60 on a content width of 600
            // reports fraction + 0.1. The reported value is not clamped here; it is clamped at the
            // next layout.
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
