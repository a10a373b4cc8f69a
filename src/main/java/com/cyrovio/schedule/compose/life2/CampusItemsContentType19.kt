/*
 * Looks up the item at an index and returns its content type.
 */
package com.cyrovio.schedule.compose.life2

class CampusItemsContentType19(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
