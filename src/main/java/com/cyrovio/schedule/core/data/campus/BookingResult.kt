package com.cyrovio.schedule.core.data.campus

/** 预约操作结果。 */
data class BookingResult(
    val ok: Boolean,
    val message: String,
    val booking: VenueBooking? = null,
)
