/*
 * Content-type callback for lazy-list indices; it returns null for every index.
 */
package com.cyrovio.schedule.compose

private class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
