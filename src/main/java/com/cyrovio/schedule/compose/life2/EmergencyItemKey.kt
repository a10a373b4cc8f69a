/*
 * Turns a per-item key function into an index-based one by applying it to the item at that index.
 */
package com.cyrovio.schedule.compose.life2

internal class EmergencyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
