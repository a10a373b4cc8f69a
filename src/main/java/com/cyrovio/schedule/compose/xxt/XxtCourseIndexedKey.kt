/*
 * Adapts an (index, item) key function into an index-only key lookup over items.
 */
package com.cyrovio.schedule.compose.xxt

/** 课程列表 itemsIndexed 的 key 工厂。 */
internal class XxtCourseIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
