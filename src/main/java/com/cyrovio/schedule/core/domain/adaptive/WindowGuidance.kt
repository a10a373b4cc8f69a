/*
 * Holds one window's state, chrome plan and hints together with values derived from them for
 * display. primaryHint is the hint with the highest priority: it is null when hints is empty, and
 * the earliest hint wins a tie. A persistent banner shows for picture-in-picture windows or narrow
 * windows.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class WindowGuidance(
    val state: MultiWindowState,
    val chrome: WindowChromePlan,
    val hints: List<WindowHint>,
    val degradedFeatures: List<String>,
    val recommendedPaneCount: Int,
    val refreshIntervalMillis: Long,
    val allowAnimations: Boolean,
    val allowAutoPip: Boolean,
) {
    val primaryHint: WindowHint?
        get() = hints.maxByOrNull { it.priority }

    val showsPersistentBanner: Boolean
        get() = state.isPip || state.isNarrowWindow

    fun describe(): String =
        "${state.mode.label} · ${chrome.level.label} · ${hints.size} 条提示 · " +
            "推荐 ${recommendedPaneCount} 栏 · 刷新 ${refreshIntervalMillis}ms"
}
