/*
 * Holds one dorm room binding: campus, building id and name, and room.
 */
package com.cyrovio.schedule.compose

internal data class DormBinding(
    val campus: String,
    val buildingId: String,
    val buildingName: String,
    val room: String
)
