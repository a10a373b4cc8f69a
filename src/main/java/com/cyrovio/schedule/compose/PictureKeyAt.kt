/*
 * Resolves a list index to the key of that item.
 */
package com.cyrovio.schedule.compose

internal class PictureKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
