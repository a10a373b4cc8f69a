/*
 * Maps a list index to the content type its item gets from contentType.
 */
package com.cyrovio.schedule.compose

class CourseItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
