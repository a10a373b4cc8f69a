/*
 * Adapts a key function of index and item into an index-only callback.
 */
package com.cyrovio.schedule.compose

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
