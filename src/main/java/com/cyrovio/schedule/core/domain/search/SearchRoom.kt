package com.cyrovio.schedule.core.domain.search

/** 教室词典条目 */
data class SearchRoom(
    val building: String,
    val name: String,
    val floor: Int? = null,
    val campus: String? = null
)
