package com.cyrovio.schedule.compose.xxt

/** brush 课程列表 items 的 key 工厂。 */
internal class XxtBrushItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
