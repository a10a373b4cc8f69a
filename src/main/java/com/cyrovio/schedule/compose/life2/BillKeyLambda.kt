package com.cyrovio.schedule.compose.life2

/** Maps a list index to the key of the item at that index. */
class BillKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Keys follow the item, not its position; index must be within items.
        return key(items[index])
    }
}
