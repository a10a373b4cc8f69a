package com.cyrovio.schedule.compose.xxt

// Maps a lazy list index to the key computed from its index and item.
class ItemKeyFunction(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
