/*
 * Turns an item-based key function into an index-based one by reading items[index].
 */
package com.cyrovio.schedule.compose.life2

private class CampusSportItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
