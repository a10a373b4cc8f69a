/*
 * Reads the element at the given index, then reports a null content type for every index.
 */
package com.cyrovio.schedule.compose.xxt

private class XxtFavoritesNoticeContentType(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
