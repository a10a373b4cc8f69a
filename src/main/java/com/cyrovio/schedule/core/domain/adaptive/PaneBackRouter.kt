/*
 * Holds the current pane state and applies back presses to it. It keeps the latest result and a
 * running press count until reset.
 */
package com.cyrovio.schedule.core.domain.adaptive

class PaneBackRouter(initial: MultiPaneState = MultiPaneState.Empty) {
    var state: MultiPaneState = initial
        private set
    var lastResult: PaneBackResult? = null
        private set
    var backCount: Int = 0
        private set

    fun update(next: MultiPaneState) { state = next }

    /** Returns true if consumed; false means system should exit. */
    fun handleBack(): Boolean {
        val result = state.handleBack()
        // The next press starts from this new state, and the count rises even on NoOp.
        state = result.state
        lastResult = result
        backCount++
        return result.consumed
    }

    fun reset() {
        state = MultiPaneState.Empty
        lastResult = null
        backCount = 0
    }
}
