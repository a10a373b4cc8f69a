package com.cyrovio.schedule.compose.search

/** 搜索源：模型表、热门课程与各类条目数。 */
internal class SearchSource(
    val models: Map<String, Any>,
    val popularCourses: List<String>,
    val courseCount: Int,
    val eventCount: Int,
    val examCount: Int,
) {
    /**
     * Recomputed on every read: 3 courses, 2 events and 1 exam give 6.
     */
    val total: Int get() = courseCount + eventCount + examCount
}
