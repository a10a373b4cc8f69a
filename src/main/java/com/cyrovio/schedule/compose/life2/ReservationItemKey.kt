package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.Reservation

// Maps a list index to the key of the reservation at that position.
internal class ReservationItemKey(
    private val key: (Any) -> Any,
    private val items: List<Reservation>,
) : Function1<Int, Any> {
    /**
     * index must be in 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
