/*
 * Provides the course-list screen's loading item and a small 16 dp search glyph in the helper text
 * colour.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.core.data.xxt.XxtAggregator
import com.cyrovio.schedule.core.data.xxt.XxtCourseCount
import com.cyrovio.schedule.core.data.xxt.XxtCourseItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem

import com.cyrovio.schedule.compose.uikit.DsColor

/**
 * XxtCourseListScreen 的私有辅助。
 */
private const val LOADING_COURSES = "正在获取课程列表…"

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
private val loadingCourses: @Composable LazyItemScope.() -> Unit = {
    XxtDetailLoading(LOADING_COURSES)
}

private val searchGlyph: @Composable () -> Unit = {
    XxtDetailGlyphIcon(
        XxtDetailGlyph.Search,
        color = DsColor.textHelper,
        size = 16.dp
    )
}

/** 课程列表：按作业完成度给出进度，可按状态筛选、按课名 / 教师搜索。 */
@Composable
fun XxtCourseListScreen(
    courses: List<XxtCourseItem>,
    works: List<XxtWorkItem>,
    loading: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    onOpenCourse: (XxtCourseItem) -> Unit,
    onOpenChapters: (XxtCourseItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var filterName by rememberSaveable { mutableStateOf(XxtCourseFilter.All.name) }
    val filter = XxtCourseFilter.entries.firstOrNull { it.name == filterName } ?: XxtCourseFilter.All
    val counts = XxtAggregator.countWorksByCourse(works).associateBy { it.courseName }
    val stats = courses.map { c -> xxtCourseStat(c, counts[c.name]) }
    val shown = stats.filter { (filter == XxtCourseFilter.All || it.filter == filter) &&
        (query.isBlank() || it.course.name.contains(query.trim(), true) || it.course.teacher.contains(query.trim(), true)) }
    XxtScreenFrame(modifier) {
        XxtRefreshBox(loading = loading, onRefresh = onRefresh) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = xxtListBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item(key = "course-search") {
                    Row(
                        Modifier.fillMaxWidth().clip(dsContinuousShape(14.dp)).background(DsColor.glass).padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        searchGlyph()
                        Spacer(Modifier.width(8.dp))
                        BasicTextField(
                            query, { query = it }, Modifier.weight(1f), singleLine = true,
                            textStyle = DsType.body.copy(color = DsColor.textTitle),
                            decorationBox = { inner -> if (query.isEmpty()) DsText("搜索课程或教师", DsType.helper); inner() },
                        )
                    }
                }
                item(key = "course-filter") {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        XxtCourseFilter.entries.forEach { f ->
                            XxtFilterChip(
                                label = "${f.label} ${stats.count { f == XxtCourseFilter.All || it.filter == f }}",
                                selected = f == filter,
                                onClick = { filterName = f.name },
                            )
                        }
                    }
                }
                error?.let { e -> item(key = "course-error") { XxtDetailInlineError(e, onRefresh) } }
                when {
                    loading && courses.isEmpty() -> item(key = "course-loading", content = loadingCourses)
                    shown.isEmpty() -> item(key = "course-empty") {
                        XxtMessageBlock(XxtGlyph.Book, "没有课程", "学习通里加入的课程会出现在这里。", DsColor.textHelper)
                    }
                    else -> items(shown, key = { "course-${it.course.courseId}" }) { stat ->
                        XxtCourseCard(stat, { onOpenCourse(stat.course) }, onOpenChapters)
                    }
                }
            }
        }
    }
}

private val PROGRESS_KEYS = listOf("progress", "percent", "jobRate", "finishRate")

internal fun xxtCourseStat(course: XxtCourseItem, count: XxtCourseCount?): XxtCourseStat {
    val total = count?.total ?: 0
    val completed = count?.completed ?: 0
    val pending = count?.pending ?: 0
    // A progress the course itself reports (0..100) wins over the works tally.
    val raw = xxtRawInt(course.raw, PROGRESS_KEYS)?.coerceIn(0, 100)
    val fraction = raw?.div(100f) ?: if (total > 0) completed.toFloat() / total else 0f
    val filter = when {
        total == 0 -> XxtCourseFilter.Idle
        pending > 0 -> XxtCourseFilter.Active
        else -> XxtCourseFilter.Finished
    }
    return XxtCourseStat(course, total, completed, pending, fraction, filter, raw != null)
}

@Composable
internal fun XxtCourseCard(stat: XxtCourseStat, onClick: () -> Unit, onOpenChapters: (XxtCourseItem) -> Unit) {
    val c = stat.course
    XxtCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            XxtGlyphIcon(XxtGlyph.Book, DsColor.primary, 20.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(c.name.ifBlank { "未命名课程" }, DsType.rowTitle, maxLines = 1)
                DsText(listOf(c.teacher, c.className, c.term).filter { it.isNotBlank() }.joinToString(" · "), DsType.helper, maxLines = 1)
            }
            XxtActionPill(label = "章节", onClick = { onOpenChapters(c) }, tone = DsColor.primary)
        }
        Spacer(Modifier.height(10.dp))
        XxtDetailProgress(
            label = if (stat.progressFromRaw) "课程进度" else "作业完成",
            value = stat.fraction,
            detail = if (stat.progressFromRaw) stat.fraction.xxtPercent() else "${stat.completed} / ${stat.total}" + if (stat.pending > 0) " · 待交 ${stat.pending}" else "",
            tone = if (stat.filter == XxtCourseFilter.Finished) DsColor.success else DsColor.primary,
        )
    }
}
