/*
 * Turns the store's courses, events and exams, plus the routes in the Settings group, into one
 * rebuilt search index and a matching source object. A map from each document id back to its model
 * lets a hit be resolved to the course, event, exam or route it came from.
 */
package com.cyrovio.schedule.compose.search

import com.cyrovio.schedule.compose.nav.NavGroup
import com.cyrovio.schedule.compose.nav.RouteCatalog
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.domain.search.SearchDoc
import com.cyrovio.schedule.core.domain.search.SearchDocType
import com.cyrovio.schedule.core.domain.search.SearchDocs
import com.cyrovio.schedule.core.domain.search.SearchIds
import com.cyrovio.schedule.core.domain.search.SearchIndex

/** 搜索源：模型表（文档 id → 课程 / 日程 / 考试 / 设置页路由）、热门课程与各类条目数。 */
internal class SearchSource(
    val models: Map<String, Any>,
    val popularCourses: List<String>,
    val courseCount: Int,
    val eventCount: Int,
    val examCount: Int,
    val settingCount: Int,
) {
    /**
     * Recomputed on every read: 3 courses, 2 events, 1 exam and 16 settings pages give 22.
     */
    val total: Int get() = courseCount + eventCount + examCount + settingCount
}

/**
 * 把课程、日程、考试与设置页（路由目录里「设置」组的页面，按标题）装进索引；模型表按文档 id 找回原对象，
 * 热门课程按出现次数排。
 */
internal fun buildSearchSource(index: SearchIndex, store: CourseStore): SearchSource {
    val courses = store.courses()
    val events = store.customEvents()
    val exams = store.exams()
    // Clearing first drops documents from an earlier build, so deleted items stop matching.
    index.clear()
    index.addCourses(courses)
    index.addEvents(events)
    index.addExams(exams)
    val settings = RouteCatalog.entriesOf(NavGroup.Settings).map { it.route }
    index.upsertAll(settings.map { SearchDoc("setting:${it.id}", SearchDocType.SETTING, RouteCatalog.titleOf(it), subtitle = "设置页面") })
    // The map keeps insertion order: courses, events, exams, then settings. A repeated id keeps
    // only the last model.
    val models = LinkedHashMap<String, Any>()
    courses.forEach { models[SearchIds.course(it.id)] = it }
    events.forEach { models[SearchIds.event(it.id)] = it }
    exams.forEach { models[SearchDocs.exam(it).id] = it }
    // The key uses the same "setting:" form as the indexed document id, so setting hits resolve to
    // their route.
    settings.forEach { models["setting:${it.id}"] = it }
    // Counts courses per name and breaks ties alphabetically. For example, Math, Math, Art, Bio
    // gives Math, Art, Bio.
    val popular = courses.groupingBy { it.name }.eachCount().entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key }
    return SearchSource(models, popular, courses.size, events.size, exams.size, settings.size)
}
