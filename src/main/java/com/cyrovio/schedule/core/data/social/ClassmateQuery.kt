/*
 * Holds classmate search options as immutable values; the defaults are an empty keyword, strangers
 * included, only discoverable profiles, and a limit of 100.
 */
package com.cyrovio.schedule.core.data.social

data class ClassmateQuery(
    val keyword: String = "",
    val onlySameClass: Boolean = false,
    val onlySameCourse: Boolean = false,
    val course: String? = null,
    val includeStrangers: Boolean = true,
    val onlyDiscoverable: Boolean = true,
    val limit: Int = 100
)
