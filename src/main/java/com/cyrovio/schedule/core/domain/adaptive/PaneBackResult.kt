/*
 * Outcome of one back press: consumed is false only for ExitedApp, and description defaults to the
 * action's label.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class PaneBackResult(
    val state: MultiPaneState,
    val action: PaneBackAction,
    val popped: PaneEntry? = null,
    val consumed: Boolean = action != PaneBackAction.ExitedApp,
    val description: String = action.label,
)
