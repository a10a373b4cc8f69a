/*
 * Lets callers that only have an index get an item's contentType; indices outside items throw.
 */
package com.cyrovio.schedule.compose.life2

/** 将列表下标映射为对应条目的 contentType。 */
private class ItemContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
