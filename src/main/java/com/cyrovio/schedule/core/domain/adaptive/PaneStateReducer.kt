/*
 * Maps each PaneAction onto the matching MultiPaneState operation and returns the state it yields;
 * Back keeps only the state from handleBack, while back() returns the full PaneBackResult.
 */
package com.cyrovio.schedule.core.domain.adaptive

object PaneStateReducer {
    fun reduce(state: MultiPaneState, action: PaneAction): MultiPaneState =
        when (action) {
            is PaneAction.Push -> state.push(action.slot, action.entry, action.policy, action.activate)
            is PaneAction.Pop -> state.pop(action.slot ?: state.active)
            is PaneAction.Select -> state.select(action.slot, action.key)
            is PaneAction.Activate -> state.activate(action.slot)
            PaneAction.Collapse -> state.collapse()
            is PaneAction.Expand -> state.expand(action.count)
            is PaneAction.UpdateScroll -> state.updateScroll(action.slot, action.key, action.offset)
            is PaneAction.Clear -> state.clear(action.slot)
            // Any other data in the back result is dropped here; callers that need it use back().
            PaneAction.Back -> state.handleBack().state
            is PaneAction.Restore -> action.state
            is PaneAction.Reconcile -> state.reconcile(action.paneCount)
        }

    fun back(state: MultiPaneState): PaneBackResult = state.handleBack()
}
