package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.Reservation

// Maps a list index to the content type of the reservation at that position.
internal class ReservationContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Reservation>,
) : Function1<Int, Any?> {
    /**
     * Same index range as the key; contentType may return null.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
