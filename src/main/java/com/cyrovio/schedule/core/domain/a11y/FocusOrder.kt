/*
 * Holds one screen's focus groups, keyed by id, and answers navigation queries over them. Each
 * query rebuilds a flat item list by sorting the groups by order, then by id, and joining their
 * items. next moves one step through that list and wraps at both ends, or cycles inside the owner
 * group when that group is trapped. walk repeats next. Adding a group with an existing id replaces
 * that group but keeps its first insertion position, which all, traps and ownerOf follow.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 某个界面的完整焦点拓扑。
 *
 * 用法：
 * ```kotlin
 * val mineFocus = focusOrder {
 *     group("skip_to_content", FocusRole.SkipLink, order = 0) {
 *         item("jump_to_content")
 *     }
 *     group("top_toolbar", FocusRole.Toolbar, order = 1) {
 *         item("double_click_top"); item("jump_to_minicard")
 *     }
 *     group("mini_card", FocusRole.PrimaryContent, order = 2) {
 *         item("decrease_weight"); item("increase_weight")
 *     }
 *     group("bottom_bar", FocusRole.BottomBar, order = 99) {
 *         item("tab_courses"); item("tab_grades"); item("tab_calendar")
 *         item("tab_settings"); item("tab_mine")
 *     }
 * }
 * ```
 */
class FocusOrder {

    /**
     * LinkedHashMap keeps first-insertion order, so when an item id sits in several groups,
     * ownerOf returns the earliest-added group.
     */
    private val groups: LinkedHashMap<String, FocusGroup> = LinkedHashMap()

    /** 全部组。 */
    val all: List<FocusGroup> get() = groups.values.toList()

    /** 组数量。 */
    val size: Int get() = groups.size

    /** 加入或替换一个组（新增 id 时按插入顺序）。 */
    fun group(group: FocusGroup): FocusOrder = apply { groups[group.id] = group }

    /** 移除组。 */
    fun remove(id: String): FocusOrder = apply { groups.remove(id) }

    /** 按 id 查组。 */
    fun groupOf(id: String): FocusGroup? = groups[id]

    /** 按 order 升序排列的组（id 决胜）。 */
    fun orderedGroups(): List<FocusGroup> =
        groups.values.sortedWith(compareBy({ it.order }, { it.id }))

    /**
     * 扁平化：所有组的 items 按 order 顺序连接。
     */
    fun flattened(): List<FocusItem> =
        orderedGroups().flatMap { it.items }

    /** 总可聚焦项数量。 */
    val itemCount: Int get() = groups.values.sumOf { it.size }

    /** 按 id 反查所属组。 */
    fun ownerOf(itemId: String): FocusGroup? =
        groups.values.firstOrNull { g -> g.items.any { it.id == itemId } }

    /** 焦点陷阱列表。 */
    fun traps(): List<FocusGroup> = groups.values.filter { it.trapped }

    /** 某项是否在陷阱内。 */
    fun isTrapped(itemId: String): Boolean = ownerOf(itemId)?.trapped == true

    /**
     * 计算从 [fromId] 按 [direction] 移动的目标项。First/Last 直接返回首项/末项；
     * 若 fromId 不在拓扑中，Next 返回第一项，Previous 返回末项。
     * 陷阱组内项按循环导航。
     */
    fun next(fromId: String, direction: FocusDirection = FocusDirection.Next): String? {
        // The list is rebuilt on every call, so it always reflects the latest group or remove
        // calls.
        val flat = flattened()
        if (flat.isEmpty()) return null

        when (direction) {
            FocusDirection.First -> return flat.first().id
            FocusDirection.Last -> return flat.last().id
            else -> Unit
        }

        // A duplicated id starts from its first position in sorted flat order.
        val startIndex = flat.indexOfFirst { it.id == fromId }
        if (startIndex < 0) {
            // When the start is unknown, Next enters at the beginning and Previous at the end; on
            // the sample, next("x", Previous) returns tab_mine.
            return if (direction == FocusDirection.Next) flat.first().id else flat.last().id
        }

        // 组内循环陷阱
        val owner = ownerOf(fromId)
        // With a trapped owner, movement uses only that group's items and ignores the flat list,
        // so focus never leaves the modal.
        if (owner != null && owner.trapped) {
            val groupItems = owner.items
            val groupIndex = groupItems.indexOfFirst { it.id == fromId }
            if (groupItems.isEmpty()) return flat.first().id

            val nextIndex = when (direction) {
                // Wraps inside the group: with 3 items, Next from index 2 gives (2+1)%3 = 0, and
                // Previous from 0 gives (0-1+3)%3 = 2.
                FocusDirection.Next -> (groupIndex + 1) % groupItems.size
                FocusDirection.Previous -> (groupIndex - 1 + groupItems.size) % groupItems.size
                else -> groupIndex
            }
            return groupItems[nextIndex].id
        }

        // 线性导航
        val nextIndex = when (direction) {
            // Wraps across all groups: the sample has 10 items, so Next from tab_mine (index 9)
            // gives 10 % 10 = 0, which is jump_to_content.
            FocusDirection.Next -> (startIndex + 1) % flat.size
            FocusDirection.Previous -> (startIndex - 1 + flat.size) % flat.size
            else -> startIndex
        }
        return flat[nextIndex].id
    }

    /** 从起点连续走 [count] 步，返回最终停留的 item id。 */
    fun walk(fromId: String, count: Int, direction: FocusDirection = FocusDirection.Next): String? {
        var current = fromId
        // A negative count is clamped to zero and returns fromId unchanged. The early return gives
        // null only when next does, which happens only when the topology has no items.
        repeat(count.coerceAtLeast(0)) {
            current = next(current, direction) ?: return null
        }
        return current
    }

    /** 返回在各组中重复出现的 item id。 */
    fun hasDuplicateItems(): List<String> {
        val seen = HashSet<String>()
        val duplicates = LinkedHashSet<String>()
        for (g in groups.values) {
            for (item in g.items) {
                // HashSet.add returns false on a repeat, so an id found in two groups, or twice in
                // one group, is reported once, in the order the repeats were first met.
                if (!seen.add(item.id)) duplicates += item.id
            }
        }
        return duplicates.toList()
    }
}
