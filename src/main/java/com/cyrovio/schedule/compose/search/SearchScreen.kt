package com.cyrovio.schedule.compose.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.ScheduleTargets
import com.cyrovio.schedule.compose.nav.AppRoute
import com.cyrovio.schedule.compose.uikit.DsEmptyState
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit2.DsSearchField2
import com.cyrovio.schedule.core.domain.search.SearchDocType
import com.cyrovio.schedule.core.domain.search.SearchHit
import com.cyrovio.schedule.core.domain.search.SearchIndex
import com.cyrovio.schedule.core.domain.search.SearchQuery
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.CustomEvent

/**
 * 全局搜索（route `global-search`）：在本地课程、日程、考试与设置页里按查询排序，按类型分组（可收起）；
 * 空查询显示最近搜索与热门课程的建议。点开结果：课程进 course-detail，日程进 event-edit，考试进 exam，设置页进它的路由。
 */
@Composable
fun SearchScreen(vm: AppViewModel) {
    val store = vm.repo.courseStore
    val index = remember { SearchIndex() }
    val source = remember(vm.dataRevision) { searchSourceResult(index, store) }
    var query by rememberSaveable { mutableStateOf("") }
    val parsed = remember(query) { SearchQuery.parse(query) }
    val hits = remember(source, parsed) {
        if (parsed.isEmpty || source.isFailure) emptyList() else rankSearchHits(index, parsed)
    }
    var collapsed by remember { mutableStateOf(emptySet<SearchDocType>()) }

    fun open(hit: SearchHit) {
        SearchRecentQueries.record(query)
        when (val model = source.getOrNull()?.models?.get(hit.doc.id)) {
            is Course -> { ScheduleTargets.courseId = model.id; vm.navigate("course-detail") }
            is CustomEvent -> { ScheduleTargets.eventId = model.id; vm.navigate("event-edit") }
            is AppRoute -> vm.navigate(model.id)
            else -> if (hit.doc.type == SearchDocType.EXAM) vm.navigate("exam")
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        DsSearchField2(
            query,
            { query = it },
            placeholder = "搜索课程、日程、考试、设置",
            onSubmit = { SearchRecentQueries.record(query) },
        )
        SearchFilterChips(query, { prefix -> query = (query.trimEnd() + " " + prefix).trimStart() }, Modifier.padding(vertical = 10.dp))
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            val data = source.getOrNull()
            when {
                data == null -> item {
                    DsEmptyState("搜索暂不可用", message = "读取本地课表时出错：${source.exceptionOrNull()?.message.orEmpty()}")
                }
                parsed.isEmpty -> {
                    item {
                        SearchSuggestions(SearchRecentQueries.items, data.popularCourses, onPick = { query = it })
                    }
                    item {
                        DsText(
                            "可搜索 ${data.total} 条：课程 ${data.courseCount} · 日程 ${data.eventCount} · 考试 ${data.examCount} · 设置 ${data.settingCount}",
                            DsType.helper,
                            Modifier.padding(vertical = 12.dp),
                        )
                        DsText(parsed.helpText, DsType.helper)
                    }
                }
                hits.isEmpty() -> item {
                    DsEmptyState(
                        "没有找到「${query.trim()}」",
                        message = (parsed.issues + "换个关键字，或去掉筛选条件试试").joinToString("\n"),
                    )
                }
                else -> hits.groupBy { it.doc.type }.forEach { (type, group) ->
                    val expanded = type !in collapsed
                    item(key = "header-${type.raw}") {
                        SearchGroupHeader(type, group.size, expanded, {
                            collapsed = if (expanded) collapsed + type else collapsed - type
                        })
                    }
                    if (expanded) items(group, key = { it.doc.id }) { hit ->
                        val weeks = store.formatWeeks(hit.doc.weeks)
                        SearchResultRow(hit, listOf(hit.doc.subtitle, weeks).filter { it.isNotBlank() }.joinToString(" "), { open(hit) })
                    }
                }
            }
            item(content = ComposableSingletons.SearchScreenKt.lambda1203766246)
        }
    }
}
