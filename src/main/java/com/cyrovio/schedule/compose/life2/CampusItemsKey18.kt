/*
 * Looks up the item at an index and returns its key.
 */
package com.cyrovio.schedule.compose.life2

class CampusItemsKey18(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
