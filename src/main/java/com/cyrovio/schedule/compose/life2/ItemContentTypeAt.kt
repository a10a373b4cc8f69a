/*
 * Adapts a per-item content-type function into a lookup by list position.
 */
package com.cyrovio.schedule.compose.life2

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
