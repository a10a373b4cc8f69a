/*
 * Holds one navigation stack entry and derives from it a route-based identity, sanitized copies
 * and flag checks; entries built by of get their key from the route.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 栈中的一个条目。
 * - [route]：路由字符串
 * - [title]：展示用标题
 * - [payload]：业务载荷
 * - [scrollOffset]：滚动位置
 * - [flags]：入栈标记
 */
data class PaneEntry(
    val key: PaneKey,
    val title: String,
    val route: String = "",
    val payload: String? = null,
    val scrollOffset: Int = 0,
    val flags: Set<PaneFlag> = emptySet(),
) {
    /** route 为空时回退到 key 的 stableId */
    val stableRoute: String get() = route.trim().ifEmpty { key.stableId }

    val isRoot: Boolean get() = flags.contains(PaneFlag.Root)
    val isPinned: Boolean get() = flags.contains(PaneFlag.Pinned)

    /**
     * 与另一个条目是否属于同一导航语义分区。
     * 按 route 匹配，route 为空时回退到 key 匹配。
     */
    fun matches(other: PaneEntry): Boolean =
        stableRoute == other.stableRoute

    /**
     * The title falls back to the trimmed route, then to the key's stableId, and is cut to 120
     * characters; a blank payload becomes null.
     */
    fun normalized(): PaneEntry {
        val safeTitle = title.trim().ifEmpty { route.trim().ifEmpty { key.stableId } }.take(120)
        return copy(
            title = safeTitle,
            route = route.trim().take(160),
            payload = payload?.trim()?.take(512)?.ifEmpty { null },
            scrollOffset = scrollOffset.coerceAtLeast(0),
        )
    }

    /**
     * Negative offsets are stored as 0, so withScroll(-5) yields 0.
     */
    fun withScroll(offset: Int): PaneEntry = copy(scrollOffset = offset.coerceAtLeast(0))

    companion object {
        fun of(
            route: String,
            title: String,
            payload: String? = null,
            root: Boolean = false,
        ): PaneEntry {
            // The key is sanitized from the raw route, while the route itself stays untrimmed
            // until normalized is called.
            val key = PaneKey.of(route)
            return PaneEntry(
                key = key,
                title = title,
                route = route,
                payload = payload,
                scrollOffset = 0,
                flags = if (root) setOf(PaneFlag.Root) else emptySet(),
            )
        }
    }
}
