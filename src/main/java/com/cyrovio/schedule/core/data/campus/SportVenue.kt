/*
 * Describes one sports venue; unset details default to empty or zero, booking defaults to
 * required, and the hourly fee is kept in whole cents.
 */
package com.cyrovio.schedule.core.data.campus

data class SportVenue(
    val id: String,
    val name: String,
    val kind: VenueKind,
    val building: String = "",
    val location: GeoPoint? = null,
    val openHours: OpeningHours = OpeningHours(),
    val capacity: Int = 0,
    val hourlyFeeCents: Long = 0,
    val facilities: List<String> = emptyList(),
    val requiresBooking: Boolean = true,
    val phone: String = "",
    val note: String = ""
)
