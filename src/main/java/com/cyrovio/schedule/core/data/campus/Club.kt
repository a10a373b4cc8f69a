/*
 * Describes a student club with its activity category, recruiting flag and tags.
 */
package com.cyrovio.schedule.core.data.campus

data class Club(
    val id: String,
    val name: String,
    val category: ActivityCategory,
    val presidentName: String = "",
    val memberCount: Int = 0,
    val recruiting: Boolean = false,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val foundedYear: Int = 2020
) {
    /**
     * A club with exactly 100 members already counts as large.
     */
    val large: Boolean get() = memberCount >= 100
}
