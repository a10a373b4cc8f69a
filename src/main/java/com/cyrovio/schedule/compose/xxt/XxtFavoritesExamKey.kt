/*
 * Builds a lazy-list key by passing the index and its element to the stored key function.
 */
package com.cyrovio.schedule.compose.xxt

private class XxtFavoritesExamKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
