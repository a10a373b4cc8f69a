package com.cyrovio.schedule.compose.search

import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.domain.search.SearchDocs
import com.cyrovio.schedule.core.domain.search.SearchIds
import com.cyrovio.schedule.core.domain.search.SearchIndex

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

/** 把课程、日程与考试装进索引；模型表按文档 id 找回原对象，热门课程按出现次数排。 */
internal fun buildSearchSource(index: SearchIndex, store: CourseStore): SearchSource {
    val courses = store.courses()
    val events = store.customEvents()
    val exams = store.exams()
    index.clear()
    index.addCourses(courses)
    index.addEvents(events)
    index.addExams(exams)
    val models = LinkedHashMap<String, Any>()
    courses.forEach { models[SearchIds.course(it.id)] = it }
    events.forEach { models[SearchIds.event(it.id)] = it }
    exams.forEach { models[SearchDocs.exam(it).id] = it }
    val popular = courses.groupingBy { it.name }.eachCount().entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key }
    return SearchSource(models, popular, courses.size, events.size, exams.size)
}
