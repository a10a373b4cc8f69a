/*
 * Turns a list index into a key by applying key to that item.
 */
package com.cyrovio.schedule.compose.life2

private class SportItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) {
    operator fun invoke(index: Int): Any = key(items[index])
}
