/*
 * Holds one campus place or merchant, and tests whether a search keyword hits it.
 */
package com.cyrovio.schedule.core.data.campus

/** 校园地点：商户或地点统一形态。 */
data class CampusPlace(
    val id: String,
    val name: String,
    val category: CampusCategory,
    val aliases: List<String> = emptyList(),
    val building: String = "",
    val address: String = "",
    val phone: String = "",
    val location: GeoPoint? = null,
    val hours: OpeningHours = OpeningHours(),
    val rating: Double = 0.0,
    val ratingCount: Int = 0,
    val tags: List<String> = emptyList(),
    val description: String = "",
    val facilities: List<String> = emptyList(),
    val avgSpendCents: Long? = null,
    val crowdLevel: Int = 0,
) {
    /**
     * A place counts as rated only after one or more ratings are counted.
     */
    val rated: Boolean get() = ratingCount > 0
    /**
     * Trimming means blank input matches every place; otherwise a case-insensitive substring of
     * name, alias, building, address, tag or description matches, e.g. "lib" hits "Library".
     */
    fun matches(keyword: String): Boolean {
        val key = keyword.trim()
        return key.isEmpty() ||
            name.contains(key, true) || aliases.any { it.contains(key, true) } ||
            building.contains(key, true) || address.contains(key, true) ||
            tags.any { it.contains(key, true) } || description.contains(key, true)
    }
}
