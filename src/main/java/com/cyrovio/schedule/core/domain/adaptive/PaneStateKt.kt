package com.cyrovio.schedule.core.domain.adaptive

const val MaxPaneDepth = 16

// -- Breadcrumb / navigation helpers -----------------------------------

fun paneBreadcrumbs(
    state: MultiPaneState,
    slot: PaneSlot = state.active,
    maxItems: Int = 3,
): List<PaneBreadcrumb> {
    val entries = state.stackOf(slot).breadcrumbs()
    if (entries.isEmpty()) return emptyList()
    val limit = maxOf(1, maxItems)
    val trimmed = if (entries.size <= limit) entries else {
        // keep root + last N-1 entries
        listOf(entries.first()) + entries.takeLast(limit - 1)
    }
    return trimmed.mapIndexed { index, entry ->
        PaneBreadcrumb(
            key = entry.key,
            title = entry.title,
            isCurrent = index == trimmed.lastIndex,
        )
    }
}

/**
 * Returns the entry to push into the detail slot, or null when the pane that
 * would show it already has it on top.
 */
fun detailEntryToPush(state: MultiPaneState, selected: PaneEntry): PaneEntry? {
    // If the user already sees this entry in the detail slot, do not push a duplicate.
    val existing = state.stackOf(PaneSlot.Secondary).top
    if (state.visibleCount >= 2 && existing != null && existing.matches(selected)) return null
    // If the primary slot already shows it (single-pane mode), do not push either.
    if (state.visibleCount < 2) {
        val prim = state.stackOf(PaneSlot.Primary).top
        if (prim != null && prim.matches(selected)) return null
    }
    return selected
}

// -- Pane state self-check ---------------------------------------------

/**
 * Returns true if the state is internally consistent: `active` is among the visible
 * slots, `expandedPanes` matches the requested visible count, and no stack deeper than
 * [MaxPaneDepth].
 */
fun isPaneStateConsistent(state: MultiPaneState, paneCount: Int): Boolean {
    val target = paneCount.coerceIn(1, 3)
    if (state.expandedPanes != target) return false
    if (state.active.order >= state.expandedPanes) return false
    if (state.stacks.keys.any { it.order >= 3 }) return false
    if (state.stacks.values.any { it.depth > MaxPaneDepth }) return false
    return true
}

// -- Diagnostics helpers -----------------------------------------------

fun visibleEntryCount(state: MultiPaneState): Int =
    state.populatedVisibleSlots.sumOf { state.stackOf(it).depth }

fun paneStateSummary(state: MultiPaneState): String = buildString {
    append("active=").append(state.active.label)
    append("").append(state.visibleCount)
    append("")
    state.visibleSlots.forEach { slot ->
        val top = state.stackOf(slot).top
        append("\n").append(slot.label).append("(").append(state.stackOf(slot).depth).append("").append(top?.title ?: "")
    }
    append("").append(state.totalDepth)
}

fun paneStatesEquivalent(a: MultiPaneState, b: MultiPaneState): Boolean {
    if (a.active != b.active) return false
    if (a.expandedPanes != b.expandedPanes) return false
    return PaneSlot.entries.all { slot ->
        val aList = a.stackOf(slot).entries
        val bList = b.stackOf(slot).entries
        aList.size == bList.size && aList.zip(bList).all { (x, y) ->
            x.key == y.key && x.title == y.title && x.scrollOffset == y.scrollOffset
        }
    }
}

/**
 * Minimum width budget the populated visible panes consume given the role defaults
 * (`PaneRole.defaultMinWidthDp`), plus [gapDp] between adjacent panes.
 */
fun minimumVisibleWidth(state: MultiPaneState, gapDp: Float = 12f): Float {
    val roles = mapOf(
        PaneSlot.Primary to PaneRole.List,
        PaneSlot.Secondary to PaneRole.Detail,
        PaneSlot.Tertiary to PaneRole.Supporting,
    )
    val visible = state.populatedVisibleSlots
    if (visible.isEmpty()) return 0f
    val sum = visible.fold(0f) { acc, slot -> acc + (roles[slot]?.defaultMinWidthDp ?: 200f) }
    val gaps = gapDp * minOf(visible.size - 1, 2)
    return sum + gaps
}
