/*
 * An immutable stack of pane entries, root first and top last, where every change returns a new
 * PaneStack. Each push policy normalizes the entry and then decides whether to dedupe by key,
 * replace the top, merge into the top or clear the stack. Results that can grow past 16 entries go
 * through trimToDepth, which keeps the root. The companion builds single-root or restored stacks
 * the same way.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 整棵侧栈的纯函数值对象。不可变，每次 mutate 返回新实例。
 */
public data class PaneStack(
    val entries: List<PaneEntry> = emptyList(),
) {
    public val depth: Int get() = entries.size
    public val isEmpty: Boolean get() = entries.isEmpty()
    public val isNotEmpty: Boolean get() = entries.isNotEmpty()
    public val top: PaneEntry? get() = entries.lastOrNull()
    public val root: PaneEntry? get() = entries.firstOrNull()
    /**
     * This is true for an empty stack as well as for a stack with one entry.
     */
    public val atRoot: Boolean get() = entries.size <= 1

    /**
     * The search runs from the top, so the newest entry with that route wins.
     */
    public fun find(route: String): PaneEntry? =
        entries.asReversed().firstOrNull { it.stableRoute == route }

    public fun contains(key: PaneKey): Boolean =
        entries.any { it.key == key }

    /* ---- push ---- */

    public fun push(entry: PaneEntry, policy: PanePushPolicy = PanePushPolicy.Stack): PaneStack {
        val normalized = entry.normalized()
        return when (policy) {
            PanePushPolicy.Stack -> {
                // 同 key 去重：把旧版本拿掉，把新版本置顶
                val filtered = entries.filterNot { it.key == normalized.key }
                PaneStack((filtered + normalized).trimToDepth())
            }
            PanePushPolicy.SingleTop -> {
                val top = top
                // When the top matches, the top keeps its scroll offset, its flags are combined
                // with the new ones, and the depth stays the same.
                if (top != null && top.matches(normalized)) {
                    // 只更新 scroll / metadata，不加入新条目
                    val updated = normalized.copy(
                        scrollOffset = top.scrollOffset,
                        flags = top.flags + normalized.flags,
                    )
                    PaneStack(entries.dropLast(1) + updated)
                } else {
                    // The raw entry is passed on here; the Stack branch normalizes it itself.
                    push(entry, PanePushPolicy.Stack)
                }
            }
            PanePushPolicy.ReplaceTop -> {
                if (entries.isEmpty()) {
                    PaneStack(listOf(normalized))
                } else {
                    // Entries are not deduped by key here, so the new top may share a key with a
                    // lower entry.
                    val updated = entries.dropLast(1) + normalized
                    PaneStack(updated.trimToDepth())
                }
            }
            PanePushPolicy.ClearStack -> {
                PaneStack(listOf(normalized))
            }
        }
    }

    /* ---- pop ---- */

    /** 弹出栈顶一条；至少留一条 root 条目。 */
    public fun pop(): PaneStack {
        // Unlike popOrNull, this never removes the last remaining entry.
        if (entries.size <= 1) return this
        return PaneStack(entries.dropLast(1))
    }

    /** 弹出栈顶并返回被弹出的条目。 */
    public fun popOrNull(): Pair<PaneStack, PaneEntry?> {
        if (entries.isEmpty()) return this to null
        val popped = entries.last()
        return PaneStack(entries.dropLast(1)) to popped
    }

    /** 弹到指定 route；找不到时返回原栈。 */
    public fun popTo(route: String): PaneStack {
        val idx = entries.indexOfLast { it.stableRoute == route }
        if (idx < 0) return this
        // The matched entry stays: for routes [A,B,C,B], popTo(B) keeps all four entries.
        return PaneStack(entries.take(idx + 1))
    }

    /** 弹到根，清空子 stack。 */
    public fun popToRoot(): PaneStack = PaneStack(entries.take(1))

    /* ---- select ---- */

    public fun select(key: PaneKey): PaneStack {
        val idx = entries.indexOfFirst { it.key == key }
        // The chosen entry moves to the top, even if it is the root: select(A) on [A,B,C] gives
        // [B,C,A].
        if (idx < 0 || idx == entries.lastIndex) return this
        val target = entries[idx]
        val remaining = entries.filterIndexed { i, _ -> i != idx }
        return PaneStack(remaining + target)
    }

    /* ---- 刷新滚动 / 标题 ---- */

    public fun updateScroll(key: PaneKey, offset: Int): PaneStack {
        if (entries.isEmpty()) return this
        var changed = false
        val updated = entries.map {
            if (it.key == key) {
                val next = it.withScroll(offset)
                if (next != it) changed = true
                next
            } else it
        }
        // The same instance comes back when no offset changed, so identity checks can skip work.
        return if (changed) PaneStack(updated) else this
    }

    public fun retitle(title: String): PaneStack {
        if (entries.isEmpty()) return this
        val last = entries.lastIndex
        val mutable = entries.toMutableList()
        // Only the top entry is renamed, and its title is trimmed and capped at 120 characters.
        mutable[last] = mutable[last].copy(title = title.trim().take(120))
        return PaneStack(mutable)
    }

    /** 返回条目顺序的只读副本。 */
    public fun breadcrumbs(): List<PaneEntry> = entries.toList()

    public companion object {
        public val Empty: PaneStack = PaneStack()

        public fun root(entry: PaneEntry): PaneStack =
            PaneStack(listOf(entry.normalized()))

        /** 从已有条目构造；深度超过上限的早期条目会被截掉。 */
        public fun restored(entries: List<PaneEntry>): PaneStack =
            PaneStack(entries.map { it.normalized() }.trimToDepth())
    }
}

private fun List<PaneEntry>.trimToDepth(): List<PaneEntry> =
    if (size <= 16) this
    else {
        // 保留根；丢弃最早的非根条目
        val tail = takeLast(15)
        val root = first()
        // With 17 entries, the root plus the last 15 makes 16. If the root's key is already among
        // those 15, the last 16 are kept instead, so the key does not appear twice.
        if (tail.any { it.key == root.key }) takeLast(16)
        else listOf(root) + tail
    }
