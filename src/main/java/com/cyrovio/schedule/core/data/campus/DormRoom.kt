/*
 * Dorm room record whose free beds and fullness are recomputed on each read.
 */
package com.cyrovio.schedule.core.data.campus

data class DormRoom(
    val id: String,
    val buildingId: String,
    val floor: Int,
    val roomNumber: String,
    val bedCount: Int = 4,
    val occupancy: Int = 0,
    val hasAirConditioner: Boolean = true,
    val hasBalcony: Boolean = false,
    val windowFacing: String = "",
    val isCurrent: Boolean = false,
) {
    /**
     * Clamped at zero: 4 beds with 5 occupants gives 0, not -1.
     */
    val freeBeds: Int get() = (bedCount - occupancy).coerceAtLeast(0)
    /**
     * Uses >=, so an overbooked room also counts as full.
     */
    val full: Boolean get() = occupancy >= bedCount
}
