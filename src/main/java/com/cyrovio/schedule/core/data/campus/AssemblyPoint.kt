package com.cyrovio.schedule.core.data.campus

/** 集合点。 */
data class AssemblyPoint(
    val id: String,
    val name: String,
    val description: String = "",
    val capacity: Int = 0,
    val location: GeoPoint? = null,
    val building: String = "",
)
