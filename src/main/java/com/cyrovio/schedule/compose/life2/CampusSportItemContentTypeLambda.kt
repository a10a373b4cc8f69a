/*
 * Turns an item-based content-type function into an index-based one by reading items[index] first.
 */
package com.cyrovio.schedule.compose.life2

private class CampusSportItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
