package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.PurchaseRequest

// Maps a list index to the key of the purchase request at that position.
internal class PurchaseRequestItemKey(
    private val key: (Any) -> Any,
    private val items: List<PurchaseRequest>,
) : Function1<Int, Any> {
    /**
     * index must be in 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
