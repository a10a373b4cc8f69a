/*
 * Holds the scaffold's selected destination index and pane split fraction in Compose snapshot
 * state, so composables reading the getters recompose on change. Writes go only through
 * selectDestination, updatePaneFraction and reset, which keep the index non-negative and the
 * fraction within 0.24 to 0.62.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf

/**
 * AdaptiveScaffold 的状态容器。
 *
 * 跟踪当前选中的目的地以及窗格分割比例。
 */
class AdaptiveScaffoldState(
    initialDestination: Int = 0,
    initialPaneFraction: Float = DefaultPaneFraction,
) {
    /**
     * A negative start index becomes 0, but there is no upper bound, so it may exceed the
     * destination count.
     */
    private val selectedDestinationState = mutableIntStateOf(
        value = initialDestination.coerceAtLeast(minimumValue = 0),
    )
    private val paneFractionState = mutableFloatStateOf(
        value = if (initialPaneFraction.isFinite()) {
            initialPaneFraction.coerceIn(
                minimumValue = MinPaneFraction,
                maximumValue = MaxPaneFraction,
            )
        } else {
            DefaultPaneFraction
        },
    )

    var selectedDestination: Int
        get() = selectedDestinationState.intValue
        private set(value) { selectedDestinationState.intValue = value }

    var paneFraction: Float
        get() = paneFractionState.floatValue
        private set(value) { paneFractionState.floatValue = value }

    fun selectDestination(index: Int) {
        if (index >= 0) selectedDestination = index
    }

    fun updatePaneFraction(value: Float) {
        if (value.isFinite()) {
            paneFraction = value.coerceIn(
                minimumValue = MinPaneFraction,
                maximumValue = MaxPaneFraction,
            )
        }
    }

    fun reset() {
        selectedDestination = 0
        paneFraction = DefaultPaneFraction
    }

    companion object {
        const val DefaultPaneFraction: Float = 0.38f
        const val MinPaneFraction: Float = 0.24f
        const val MaxPaneFraction: Float = 0.62f
    }
}
