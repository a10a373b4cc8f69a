/*
 * Adapts a per-item content-type function into an index-based one by first looking up the item at
 * that position.
 */
package com.cyrovio.schedule.compose.life2

internal class EmergencyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
