/*
 * Immutable record of one dormitory building, its DormPolicy and facility flags.
 */
package com.cyrovio.schedule.core.data.campus

/**
 * Only id, name and policy lack defaults, so callers must supply them.
 */
data class DormBuilding(
    val id: String,
    val name: String,
    val policy: DormPolicy,
    val floors: Int = 6,
    val roomCount: Int = 0,
    val distanceToTeachingMeters: Int = 0,
    val hasElevator: Boolean = true,
    val hasLaundry: Boolean = false,
    val hasAirConditioner: Boolean = true,
    val hotline: String = "",
    val builtYear: Int = 2010,
    val notes: String = "",
)
