/*
 * Holds an immutable snapshot of multi-pane navigation: one PaneStack per slot, a focused slot,
 * and a desired pane count. Every mutation returns a new copy, and stack writes go through
 * withStack, which drops empty stacks from the map. push widens expandedPanes so the target slot
 * is covered, while reconcile and collapse shrink it to fit the window. handleBack turns the
 * current state into one back step, trying each option in a fixed order.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 多栏导航状态：每栏独立栈、共享一条返回链、记忆滚动。 */
data class MultiPaneState(
    val stacks: Map<PaneSlot, PaneStack> = emptyMap(),
    /** 焦点栏（影响 breadcrumb 与「选择的对象」）。 */
    val active: PaneSlot = PaneSlot.Primary,
    /** 期望展开栏数 1..3（实际受窗口宽度约束）。 */
    val expandedPanes: Int = 1,
) {
    /**
     * A missing slot reads as PaneStack.Empty, so callers never handle a null stack.
     */
    val primary: PaneStack get() = stacks[PaneSlot.Primary] ?: PaneStack.Empty
    val activeStack: PaneStack get() = stacks[active] ?: PaneStack.Empty
    val activeEntry: PaneEntry? get() = activeStack.top

    /** 可见栏数（1..3）。 */
    val visibleCount: Int get() = expandedPanes.coerceIn(1, 3)

    /**
     * visibleCount is already clamped, so an expandedPanes of 5 still yields three slots.
     */
    val visibleSlots: List<PaneSlot> get() = PaneSlot.visible(visibleCount)

    /** 仅返回含内容栈的可见栏。 */
    val populatedVisibleSlots: List<PaneSlot>
        get() = visibleSlots.filter { slot -> stacks[slot]?.isNotEmpty == true }

    /** 所有栏栈深度之和。 */
    val totalDepth: Int get() = stacks.values.sumOf { it.depth }

    /**
     * This is also true when the map has no stacks at all.
     */
    val isEmpty: Boolean get() = stacks.values.all { it.isEmpty }

    /** 可见栏多于一栏时可收起。 */
    val canCollapse: Boolean get() = visibleCount > 1

    /** 焦点栏是否有可弹的页面（可层级返回）。 */
    val canPopActive: Boolean get() = activeStack.depth > 1

    fun stackOf(slot: PaneSlot): PaneStack = stacks[slot] ?: PaneStack.Empty

    /**
     * Removing the slot instead of storing an empty stack keeps populatedVisibleSlots and isEmpty
     * based only on real content. The map is copied, so this instance is left unchanged.
     */
    fun withStack(slot: PaneSlot, stack: PaneStack): MultiPaneState {
        val map = stacks.toMutableMap()
        if (stack.isEmpty) map.remove(slot) else map[slot] = stack
        return copy(stacks = map)
    }

    // ── Mutations ──────────────────────────────────────────────────────────

    /** 向指定栏压入页面并可触发栏展开。 */
    fun push(
        slot: PaneSlot,
        entry: PaneEntry,
        policy: PanePushPolicy = PanePushPolicy.Stack,
        activate: Boolean = true,
    ): MultiPaneState {
        val newStack = stackOf(slot).push(entry, policy)
        // 压栏到某栏时，期望可见栏数至少覆盖该栏。
        val newExpanded = maxOf(expandedPanes, slot.order + 1).coerceIn(1, 3)
        return withStack(slot, newStack)
            .copy(expandedPanes = newExpanded)
            .let { if (activate) it.copy(active = slot) else it }
    }

    /** 压入焦点栏。 */
    fun pushActive(entry: PaneEntry, policy: PanePushPolicy = PanePushPolicy.Stack): MultiPaneState =
        push(active, entry, policy)

    /**
     * 打开详情：单栏时压入主栏；多栏时以 SingleTop 压入次栏。
     * [active] 随压入目标变化。
     */
    fun openDetail(entry: PaneEntry): MultiPaneState =
        if (expandedPanes <= 1) {
            push(PaneSlot.Primary, entry, PanePushPolicy.Stack, activate = true)
        } else {
            push(PaneSlot.Secondary, entry, PanePushPolicy.SingleTop, activate = true)
        }

    /**
     * The default argument is read from this state's active slot. If the popped stack ends up
     * empty, withStack removes the slot.
     */
    fun pop(slot: PaneSlot = active): MultiPaneState = withStack(slot, stackOf(slot).pop())

    /** 选中某栏栈内页面；栈内没有时压入 [fallback]。 */
    fun select(slot: PaneSlot, key: PaneKey, fallback: PaneEntry? = null): MultiPaneState {
        val stack = stackOf(slot)
        return when {
            // If the key is found, the slot is selected and focused. Otherwise a non-null fallback
            // is pushed, which also focuses the slot because push activates by default. With
            // neither, the state is returned unchanged.
            stack.contains(key) -> withStack(slot, stack.select(key)).copy(active = slot)
            fallback != null -> push(slot, fallback, PanePushPolicy.Stack)
            else -> this
        }
    }

    /**
     * A slot beyond the visible count is ignored and the current focus kept. For example, with
     * visibleCount 2, Tertiary (order 2) cannot take focus.
     */
    fun activate(slot: PaneSlot): MultiPaneState =
        copy(active = if (slot.order >= visibleCount) active else slot)

    /** 收起为单栏（变窄），焦点回主栏。 */
    fun collapse(): MultiPaneState = copy(expandedPanes = 1, active = PaneSlot.Primary)

    /** 展开到指定栏数（变宽）。 */
    fun expand(count: Int): MultiPaneState = copy(expandedPanes = count.coerceIn(1, 3))

    fun updateScroll(slot: PaneSlot, key: PaneKey, offset: Int): MultiPaneState =
        withStack(slot, stackOf(slot).updateScroll(key, offset))

    fun clear(slot: PaneSlot): MultiPaneState = withStack(slot, PaneStack.Empty)

    /** 「选择的对象」：次栏顶层页面；找不到时取焦点栏顶层。 */
    fun selection(): PaneEntry? {
        // Searches the entries of every stack for the last one whose key equals the Secondary
        // top's key. If none matches, it falls back to activeEntry.
        val all = stacks.values.flatMap { it.entries }
        return all.lastOrNull { it.key == stacks[PaneSlot.Secondary]?.top?.key } ?: activeEntry
    }

    /** 将期望栏数夹到窗口可承载的最大值。 */
    fun reconcile(visiblePaneCount: Int): MultiPaneState {
        // expandedPanes is set to exactly this value, not to the minimum of it and the current
        // count. A desired 1 therefore becomes 3 in a window that fits 3. Focus outside the range
        // moves to the last fitting slot: Tertiary in a 2-pane window becomes PaneSlot.at(1).
        val max = visiblePaneCount.coerceIn(1, 3)
        return copy(
            active = if (active.order < max) active else PaneSlot.at(max - 1),
            expandedPanes = max,
        )
    }

    // ── Back ───────────────────────────────────────────────────────────────

    fun handleBack(): PaneBackResult = when {
        // Priority order: pop within the pane, which requires depth above 1 so the root stays;
        // then collapse; then refocus Primary. Only the final case reports consumed = false, so
        // the caller passes back to the system.
        canPopActive -> {
            // popped may be null, in which case the description falls back to a fixed label.
            val (rest, popped) = activeStack.popOrNull()
            PaneBackResult(
                state = withStack(active, rest),
                action = PaneBackAction.PoppedWithinPane,
                popped = popped,
                consumed = true,
                description = "返回：关闭「${popped?.title ?: "详情"}」",
            )
        }
        canCollapse -> PaneBackResult(
            state = collapse(),
            action = PaneBackAction.CollapsedToSingle,
            consumed = true,
            description = "返回：折叠为单栏",
        )
        // Reached only with one visible pane but focus elsewhere, for example after expand(1),
        // which leaves active untouched.
        active != PaneSlot.Primary -> PaneBackResult(
            state = copy(active = PaneSlot.Primary),
            action = PaneBackAction.FocusedPrimary,
            consumed = true,
            description = "返回：焦点回主栏",
        )
        else -> PaneBackResult(
            state = this,
            action = PaneBackAction.ExitedApp,
            consumed = false,
            description = "返回：交给系统",
        )
    }

    fun breadcrumbs(slot: PaneSlot = active): List<PaneEntry> = stackOf(slot).breadcrumbs()

    /**
     * Each stack's entries are copied into a new list, so the snapshot does not share those lists
     * with this state.
     */
    fun snapshot(): MultiPaneState =
        copy(stacks = stacks.mapValues { (_, v) -> PaneStack(v.entries.toList()) })

    companion object {
        val Empty = MultiPaneState()

        fun initial(
            root: PaneEntry,
            expandedPanes: Int = 1,
            detail: PaneEntry? = null,
            supporting: PaneEntry? = null,
        ): MultiPaneState {
            // The raw expandedPanes is used in the checks below. A value of 5 seeds both extra
            // panes and is stored as 3, while a value of 1 ignores detail and supporting.
            var state = Empty
                .withStack(PaneSlot.Primary, PaneStack.root(root))
                .copy(expandedPanes = expandedPanes.coerceIn(1, 3))
            if (detail != null && expandedPanes >= 2) {
                state = state.withStack(PaneSlot.Secondary, PaneStack.root(detail))
            }
            if (supporting != null && expandedPanes >= 3) {
                state = state.withStack(PaneSlot.Tertiary, PaneStack.root(supporting))
            }
            return state
        }
    }
}
