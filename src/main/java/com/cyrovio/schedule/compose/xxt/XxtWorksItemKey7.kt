package com.cyrovio.schedule.compose.xxt

// Resolves the lazy-list key for the item at the given index.
internal class XxtWorksItemKey7(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    /**
     * Passes both the index and its item to key; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
