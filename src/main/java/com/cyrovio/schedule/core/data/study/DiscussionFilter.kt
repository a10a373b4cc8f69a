/*
 * Immutable set of discussion filter criteria whose defaults are null, empty or false.
 */
package com.cyrovio.schedule.core.data.study

data class DiscussionFilter(
    val course: String? = null,
    val keyword: String = "",
    val onlyUnread: Boolean = false,
    val onlyFavorites: Boolean = false,
    val onlyResolved: Boolean = false,
    val tag: String? = null,
)
