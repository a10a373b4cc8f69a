/*
 * Maps a lazy-list index to the key of that item.
 */
package com.cyrovio.schedule.compose

class ClassroomItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
