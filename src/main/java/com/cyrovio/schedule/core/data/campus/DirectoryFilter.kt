/*
 * Bundles campus directory search, filter and sort options in one immutable value.
 */
package com.cyrovio.schedule.core.data.campus

/**
 * Every field has a default, so DirectoryFilter() alone is valid; minuteOfDay starts at 8 * 60 =
 * 480.
 */
data class DirectoryFilter(
    val keyword: String = "",
    val category: CampusCategory = CampusCategory.ALL,
    val sort: DirectorySort = DirectorySort.DEFAULT,
    val onlyFavorites: Boolean = false,
    val onlyOpenNow: Boolean = false,
    val minRating: Double = 0.0,
    val maxDistanceMeters: Int? = null,
    val tags: List<String> = emptyList(),
    val origin: GeoPoint? = null,
    val minuteOfDay: Int = 8 * 60,
)
