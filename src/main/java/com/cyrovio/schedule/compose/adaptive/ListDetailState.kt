/*
 * Keeps a typed multi-pane navigation state and the list split fraction in snapshot state.
 * Behaviour branches on panes.visibleCount. With more than one visible pane the detail is the
 * Secondary stack's top. With one pane it is whatever sits above the list root on the Primary
 * stack. syncPaneCount moves the detail between those two places when the pane count changes, so
 * select, back and clearDetail find it where they expect.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import com.cyrovio.schedule.core.domain.adaptive.MultiPaneState
import com.cyrovio.schedule.core.domain.adaptive.PaneEntry
import com.cyrovio.schedule.core.domain.adaptive.PaneKey
import com.cyrovio.schedule.core.domain.adaptive.PanePushPolicy
import com.cyrovio.schedule.core.domain.adaptive.PaneSlot
import com.cyrovio.schedule.core.domain.adaptive.PaneStack
import com.cyrovio.schedule.core.domain.adaptive.PaneStateCodec

/**
 * 维护类型化窗格栈以及列表/窗格之间的分割位置。
 */
class ListDetailState(
    initial: MultiPaneState = MultiPaneState.Empty,
    initialFraction: Float = DefaultListFraction,
) {
    private val panesState = mutableStateOf(value = initial)
    private val listFractionState = mutableFloatStateOf(
        value = if (initialFraction.isFinite()) {
            initialFraction.coerceIn(minimumValue = MinListFraction, maximumValue = MaxListFraction)
        } else {
            DefaultListFraction
        },
    )

    var panes: MultiPaneState
        get() = panesState.value
        private set(value) { panesState.value = value }

    var listFraction: Float
        get() = listFractionState.floatValue
        private set(value) { listFractionState.floatValue = value }

    val currentDetail: PaneEntry?
        get() = if (panes.visibleCount > 1) {
            panes.stackOf(slot = PaneSlot.Secondary).top
        } else {
            panes.primary.top?.takeIf { _ -> panes.primary.depth > 1 }
        }

    val detailOpen: Boolean get() = currentDetail != null

    val canHandleBack: Boolean
        get() = if (panes.visibleCount > 1) {
            panes.stackOf(slot = PaneSlot.Secondary).depth > 1
        } else {
            detailOpen
        }

    /** 多窗格时替换次级窗格的栈顶；单窗格时压入主窗格栈。 */
    fun select(entry: PaneEntry) {
        // Secondary is activated and pushed with ReplaceTop, while a single pane pushes onto
        // Primary with Stack.
        panes = if (panes.visibleCount > 1) {
            panes.activate(slot = PaneSlot.Secondary).push(
                PaneSlot.Secondary,
                entry,
                PanePushPolicy.ReplaceTop,
            )
        } else {
            panes.push(PaneSlot.Primary, entry, PanePushPolicy.Stack)
        }
    }

    /** 打开详情窗格。 */
    fun open(entry: PaneEntry) {
        panes = panes.openDetail(entry)
    }

    /** 处理一次细粒度窗格返回跳转；如果已在根节点则返回 false。 */
    fun back(): Boolean {
        val slot = if (panes.visibleCount > 1) PaneSlot.Secondary else PaneSlot.Primary
        // Roots are never popped here, so with only the root left this returns false and leaves
        // the state untouched.
        if (panes.stackOf(slot).depth <= 1) return false

        val backSlot = if (panes.visibleCount > 1) PaneSlot.Secondary else PaneSlot.Primary
        // handleBack runs on a copy whose active slot is the one checked above, and its consumed
        // flag is returned to the caller.
        val result = panes.copy(active = backSlot).handleBack()
        panes = result.state
        return result.consumed
    }

    /** 清除当前详情，回到列表状态。 */
    fun clearDetail() {
        panes = if (panes.visibleCount > 1) {
            panes.clear(slot = PaneSlot.Secondary)
        } else {
            panes.pop(slot = PaneSlot.Primary)
        }
    }

    fun updateFraction(value: Float) {
        if (value.isFinite()) {
            listFraction = value
                .coerceIn(minimumValue = MinListFraction, maximumValue = MaxListFraction)
        }
    }

    fun updateScroll(slot: PaneSlot, key: PaneKey, offset: Int) {
        panes = panes.updateScroll(slot, key, offset)
    }

    fun syncPaneCount(count: Int) {
        // Counts outside 1..3 are clamped, e.g. 0 acts as 1 and 5 as 3, and an unchanged count
        // does nothing.
        val target = count.coerceIn(1, 3)
        if (target == panes.visibleCount) return

        if (target == 1) {
            // On collapse the Secondary top is pushed onto Primary after reconcile(1), so an open
            // detail survives, and an empty Secondary leaves just the reconciled state.
            val listState = panes.stackOf(slot = PaneSlot.Secondary).top
            val oneColumn = panes.reconcile(1)
            panes = listState?.let { entry ->
                oneColumn.push(PaneSlot.Primary, entry, PanePushPolicy.SingleTop, true)
            } ?: oneColumn
            return
        }

        // On expansion, a Primary entry above the root counts as the detail. Primary is reset to
        // its root and the detail moves to Secondary, e.g. [list, courseA] becomes Primary [list]
        // plus Secondary courseA. A null root makes the detail the root.
        val activeDetail = panes.primary.top?.takeIf { _ -> panes.primary.depth > 1 }
        val reconciled = panes.reconcile(target)
        panes = if (activeDetail == null) {
            reconciled
        } else {
            val root = panes.primary.root ?: activeDetail
            reconciled
                .withStack(PaneSlot.Primary, PaneStack.root(root))
                .push(
                    PaneSlot.Secondary,
                    activeDetail,
                    PanePushPolicy.ReplaceTop,
                )
        }
    }

    fun encoded(): String = PaneStateCodec.encode(panes)

    companion object {
        const val DefaultListFraction: Float = 0.38f
        private const val MinListFraction: Float = 0.26f
        private const val MaxListFraction: Float = 0.58f

        /** 以给定的根条目创建状态。 */
        fun rooted(root: PaneEntry, paneCount: Int = 1): ListDetailState =
            ListDetailState(
                initial = MultiPaneState.initial(root, paneCount.coerceIn(1, 3)),
            )
    }
}
