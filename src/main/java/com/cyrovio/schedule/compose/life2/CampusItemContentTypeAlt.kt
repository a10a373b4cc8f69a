/*
 * Returns contentType applied to the item at the given list index.
 */
package com.cyrovio.schedule.compose.life2

internal class CampusItemContentTypeAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
