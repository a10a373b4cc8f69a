/*
 * Pairs a place id with an integer score, optional comment and time.
 */
package com.cyrovio.schedule.core.data.campus

data class PlaceRating(
    val placeId: String,
    val score: Int,
    val comment: String = "",
    val ratedAt: String = "",
)
