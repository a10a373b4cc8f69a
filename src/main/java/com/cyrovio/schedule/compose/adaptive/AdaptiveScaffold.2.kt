package com.cyrovio.schedule.compose.adaptive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.core.domain.adaptive.NavigationChrome

/**
 * Lays out optional top bar, side rail or bottom bar, and up to three panes inside the frame's
 * content insets.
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
        // Intercepts every back press while onBack is set; the Boolean it returns is not used.
        // remember keeps one handler lambda until onBack changes.
        BackHandler(enabled = true, onBack = remember(onBack) { { onBack() } })
    }

    val strategy = frame.strategy
    // Side navigation is only shown on windows at least 600dp wide.
    val navigationVisible =
        destinations.isNotEmpty() &&
            strategy.navigation.occupiesWidth &&
            frame.window.widthDp >= 600f
    val bottomNavigationVisible = destinations.isNotEmpty() &&
        strategy.navigation == NavigationChrome.BottomBar
    // When a topBar is given, no top padding is added here.
    val topInset = if (topBar != null) 0.dp else if (applyTopInsetWhenNoBar) DsInset.safeTop() else 0.dp
    // With a bottom bar, content bottom padding is dropped because the bar sits below this area
    // and applies navSafeBottom itself.
    val bottomInset = if (bottomNavigationVisible) 0.dp else frame.insets.content.bottom.dp
    val navSafeBottom = if (applySystemInsets) DsInset.safeBottom() else 0.dp

    Column(
        modifier
            .fillMaxSize()
            .background(DsColor.bgPage),
    ) {
        topBar?.invoke()
        // Weight gives this row all height left between top bar and bottom bar.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            if (navigationVisible) {
                // Local state is updated before the caller's callback, so selectedDestination
                // already holds the new index when it runs.
                AdaptiveNavigationRail(
                    destinations = destinations,
                    selectedIndex = state.selectedDestination,
                    onSelect = remember(state, onDestinationSelected) {
                        { index ->
                            state.selectDestination(index)
                            onDestinationSelected(index)
                        }
                    },
                    extended = strategy.navigation == NavigationChrome.ExtendedNavigationRail,
                    bottomInset = navSafeBottom,
                )
            }
            // The 8dp vertical padding is added on top of the frame insets.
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
                    paneFraction = state.paneFraction,
                    onPaneFractionChange =
                        if (strategy.supportsDragHandle) {
                            // A null callback keeps pane fractions fixed when the strategy has no
                            // drag handle.
                            remember(state) { { fraction -> state.updatePaneFraction(fraction) } }
                        } else {
                            null
                        },
                )
            }
        }
        // Unlike the rail, the bottom bar is not limited by window width.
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
