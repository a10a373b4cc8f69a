/*
 * Keeps an in-memory catalogue of campus places with a favourite-id set and a list of individual
 * ratings, and answers lookups, filtered searches, nearest-place and related-place queries over
 * that catalogue. Rating replaces the stored place with a copy carrying the new average, so later
 * lookups see the updated values. Searches run the filter, then sort, then build counts and the
 * nearest distance from the result. Distances come from GeoPoint and are rounded to whole metres.
 */
package com.cyrovio.schedule.core.data.campus

import kotlin.math.max
import kotlin.math.roundToInt

class CampusDirectory(places: List<CampusPlace> = emptyList()) {
    private val catalogue = places.toMutableList()
    private val favoriteIds = mutableSetOf<String>()
    private val ratingLedger = mutableListOf<PlaceRating>()

    fun all(): List<CampusPlace> = catalogue

    fun find(placeId: String): CampusPlace? = catalogue.firstOrNull { it.id == placeId }

    fun favorites(): List<CampusPlace> = catalogue.filter { it.id in favoriteIds }

    fun isFavorite(placeId: String): Boolean = placeId in favoriteIds

    /**
     * Returns true only when the place is now a favourite. An unknown id returns false and changes
     * nothing.
     */
    fun toggleFavorite(placeId: String): Boolean {
        if (find(placeId) == null) return false
        return if (!favoriteIds.remove(placeId)) {
            favoriteIds.add(placeId)
            true
        } else {
            false
        }
    }

    /**
     * An unknown id returns 0.0 and records nothing. Scores are clamped, so 7 becomes 5 and 0
     * becomes 1.
     */
    fun rate(placeId: String, score: Int, comment: String = "", ratedAt: String = ""): Double {
        val place = find(placeId) ?: return 0.0
        val safeScore = score.coerceIn(1, 5)
        ratingLedger.add(
            PlaceRating(
                placeId = placeId,
                score = safeScore,
                comment = comment,
                ratedAt = ratedAt
            )
        )
        // The stored rating and count already include earlier ratings, so only the new score is added.
        val totalScore = place.rating * place.ratingCount + safeScore
        val totalCount = place.ratingCount + 1
        val avg = if (totalCount == 0) 0.0 else totalScore.toDouble() / totalCount.toDouble()
        val index = catalogue.indexOf(place)
        catalogue[index] = place.copy(
            rating = avg,
            ratingCount = totalCount
        )
        return catalogue[index].rating
    }

    /**
     * ratedAt is compared as text, so newest-first holds only if its format sorts chronologically;
     * the default empty value sorts last.
     */
    fun ratingsOf(placeId: String): List<PlaceRating> = ratingLedger.filter { it.placeId == placeId }
        .sortedByDescending { it.ratedAt }

    fun search(filter: DirectoryFilter): DirectoryResult {
        val filtered = catalogue.filter { it.matchesFilter(filter) }
        val sorted = sortPlaces(filtered, filter)
        // Every category starts at zero, so categories with no matches still appear.
        val categoryCounts = CampusCategory.entries.associateWith { 0 }.toMutableMap()
        filtered.forEach { place ->
            categoryCounts[place.category] = categoryCounts[place.category]?.plus(1) ?: 1
        }
        // Only places with a location count; if none has one, the result is null.
        val nearestDistance = if (filter.origin != null) {
            sorted.mapNotNull { distanceMeters(it, filter.origin) }.minOrNull()
        } else {
            null
        }
        return DirectoryResult(
            places = sorted,
            totalMatched = sorted.size,
            categoryCounts = categoryCounts,
            nearestDistanceMeters = nearestDistance,
            favoritesInResult = sorted.count { it.id in favoriteIds }
        )
    }

    fun openNow(minuteOfDay: Int): List<CampusPlace> = catalogue.filter { it.hours.isOpenAt(minuteOfDay) }

    fun byCategory(category: CampusCategory): List<CampusPlace> = if (category == CampusCategory.ALL) {
        catalogue
    } else {
        catalogue.filter { it.category == category }
    }

    fun categoryCounts(): Map<CampusCategory, Int> = CampusCategory.entries.associateWith { category ->
        if (category == CampusCategory.ALL) catalogue.size else catalogue.count { it.category == category }
    }

    fun nearest(origin: GeoPoint, limit: Int = 5): List<CampusPlace> = catalogue
        .mapNotNull { place -> distanceMeters(place, origin)?.let { place to it } }
        .sortedBy { it.second }
        .take(limit)
        .map { it.first }

    fun distanceMeters(place: CampusPlace, origin: GeoPoint): Int? = place.location?.let { GeoPoint.distanceBetween(it, origin).roundToInt() }

    /**
     * Unknown ids give an empty list, and the place itself is never included.
     */
    fun relatedTo(placeId: String, limit: Int = 4): List<CampusPlace> {
        val place = find(placeId) ?: return emptyList()
        return catalogue
            .filter { it.id != place.id }
            .map { other ->
                // Same category weighs most, then shared tags, same building and the rating itself.
                var score = if (other.category == place.category) 10 else 0
                score += other.tags.count { it in place.tags } * 3
                if (other.building == place.building) score += 2
                // For example, same category, one shared tag, same building and a 4.7 rating give
                // 10 + 3 + 2 + 4 = 19.
                other to score + other.rating.toInt()
            }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<CampusPlace, Int>> { it.second }.thenBy { it.first.name })
            .take(limit)
            .map { it.first }
    }

    fun openStatusOf(place: CampusPlace, minuteOfDay: Int): OpenStatus = place.hours.statusAt(minuteOfDay)

    private fun CampusPlace.matchesFilter(filter: DirectoryFilter): Boolean {
        if (filter.category != CampusCategory.ALL && category != filter.category) return false
        if (!matches(filter.keyword)) return false
        if (filter.onlyFavorites && id !in favoriteIds) return false
        if (filter.onlyOpenNow && !hours.isOpenAt(filter.minuteOfDay)) return false
        if (filter.minRating > 5.0) return false
        if (rating < filter.minRating) return false
        // Each filter tag is matched as a case-insensitive substring of the place's tags, and one
        // hit is enough.
        if (filter.tags.isNotEmpty() && filter.tags.none { tag -> tags.any { it.contains(tag, ignoreCase = true) } }) return false
        // The distance limit applies only when an origin is also given; then places without a
        // location are excluded.
        if (filter.maxDistanceMeters != null && filter.origin != null) {
            val distance = distanceMeters(this, filter.origin)
            if (distance == null || distance > filter.maxDistanceMeters) return false
        }
        return true
    }

    private fun sortPlaces(list: List<CampusPlace>, filter: DirectoryFilter): List<CampusPlace> = when (filter.sort) {
        DirectorySort.DEFAULT -> list
        DirectorySort.NAME -> list.sortedBy { it.name }
        DirectorySort.RATING -> list.sortedWith(compareByDescending<CampusPlace> { it.rating }.thenByDescending { it.ratingCount })
        DirectorySort.CROWD -> list.sortedBy { it.crowdLevel }
        DirectorySort.DISTANCE -> {
            // Without an origin, the input order is kept.
            val origin = filter.origin ?: return list
            list.sortedWith(
                compareBy<CampusPlace> { place -> distanceMeters(place, origin) ?: Int.MAX_VALUE }
                    .thenByDescending { it.rating }
            )
        }
    }
}

/**
 * Counts the minutes from now, or from the window start if that is later, until the window closes,
 * and handles windows that cross midnight.
 */
internal fun OpeningWindow.remainingMinutes(minuteOfDay: Int): Int {
    // Wraps any minute into 0..1439, so -30 becomes 1410.
    val now = (minuteOfDay % 1440 + 1440) % 1440
    // For an overnight window 1320 to 120 at now 1380, end becomes 1560, giving 1560 - 1380 = 180.
    val end = if (overnight && now >= endMinute) endMinute + 1440 else endMinute
    // At now 60 in the same window, start becomes -120, giving 120 - 60 = 60.
    val start = if (overnight && now < endMinute) startMinute - 1440 else startMinute
    return end - max(start, now)
}

/** 距离展示，返回如 “250m” / “1.2km”，负数视为未知。 */
fun distanceText(meters: Int): String = if (meters < 0) "未知" else if (meters < 1000) "${meters}m" else "%.1fkm".format(meters / 1000.0)
