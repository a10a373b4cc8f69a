/*
 * Pairs matched campus places with summary counts; nearestDistanceMeters is nullable.
 */
package com.cyrovio.schedule.core.data.campus

data class DirectoryResult(
    val places: List<CampusPlace>,
    val totalMatched: Int,
    val categoryCounts: Map<CampusCategory, Int>,
    val nearestDistanceMeters: Int?,
    val favoritesInResult: Int,
)
