/*
 * Collects lists of visible item keys and reports the ids of keys starting with "course-", with
 * that prefix removed and in list order.
 */
package com.cyrovio.schedule.compose.xxt

import kotlinx.coroutines.flow.FlowCollector

/** 从可见项的 key 列表中提取以 "course-" 开头的项对应的 courseId。 */
internal class VisibleCoursesCollector(
    private val onVisibleCoursesChanged: (List<String>) -> Unit,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        val courseIds = value.mapNotNull { key ->
            val s = key.toString()
            if (s.startsWith("course-")) s.removePrefix("course-") else null
        }
        // Runs on every emission, including an empty list when no key matches.
        onVisibleCoursesChanged(courseIds)
    }
}
