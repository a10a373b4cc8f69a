/*
 * Maps a list index to the key its item gets from the key function.
 */
package com.cyrovio.schedule.compose

class CourseItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
