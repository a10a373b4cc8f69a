package com.cyrovio.schedule.compose

/**
 * Visible only in this file; buildingId and buildingName are stored separately.
 */
private data class DormBinding(
    val campus: String,
    val buildingId: String,
    val buildingName: String,
    val room: String
)
