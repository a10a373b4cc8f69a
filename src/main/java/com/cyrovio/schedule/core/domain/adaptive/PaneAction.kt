/*
 * Sealed set of pane commands, each carrying its target slot, key, count or state as plain data,
 * so a `when` over them can be exhaustive.
 */
package com.cyrovio.schedule.core.domain.adaptive

sealed interface PaneAction {
    /**
     * By default the entry is pushed with the Stack policy and its slot is activated.
     */
    data class Push(val slot: PaneSlot, val entry: PaneEntry, val policy: PanePushPolicy = PanePushPolicy.Stack, val activate: Boolean = true) : PaneAction
    data class Select(val slot: PaneSlot, val key: PaneKey) : PaneAction
    data class UpdateScroll(val slot: PaneSlot, val key: PaneKey, val offset: Int) : PaneAction
    /**
     * The slot is null by default, so this command may name no slot.
     */
    data class Pop(val slot: PaneSlot? = null) : PaneAction
    data class Clear(val slot: PaneSlot) : PaneAction
    data object Back : PaneAction
    data class Reconcile(val paneCount: Int) : PaneAction
    data class Expand(val count: Int) : PaneAction
    data object Collapse : PaneAction
    data class Activate(val slot: PaneSlot) : PaneAction
    data class Restore(val state: MultiPaneState) : PaneAction
}
