/*
 * Stores one venue reservation in whole hours and derives duration, cost and overlap from them.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.LocalDateTime

/** 场馆预约记录。 */
data class VenueBooking(
    val id: String,
    val venueId: String,
    val date: LocalDate,
    val startHour: Int,
    val endHour: Int,
    val purpose: String = "",
    val state: BookingState = BookingState.RESERVED,
    val createdAt: LocalDateTime = LocalDateTime.now()
) {
    val durationHours get() = (endHour - startHour).coerceAtLeast(0)
    fun estimatedCost(hourlyFeeCents: Long): Long = hourlyFeeCents * durationHours
    /**
     * Hours form half-open ranges: slots 9–11 and 11–13 do not overlap, since 11 < 11 is false.
     */
    fun overlaps(otherStart: Int, otherEnd: Int) =
        startHour < otherEnd && otherStart < endHour
}
