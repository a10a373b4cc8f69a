/*
 * Carries SportService lists plus this month's check-in minutes as one value.
 */
package com.cyrovio.schedule.core.data.campus

data class SportSnapshot(
    val venues: List<SportVenue>,
    val bookings: List<VenueBooking>,
    val checkIns: List<SportCheckIn>,
    val standards: List<FitnessStandard>,
    val totalMinutes: Int,
)
