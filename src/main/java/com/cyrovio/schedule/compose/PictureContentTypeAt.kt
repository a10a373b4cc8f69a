/*
 * Looks up a picture item's content type from its list index.
 */
package com.cyrovio.schedule.compose

internal class PictureContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
