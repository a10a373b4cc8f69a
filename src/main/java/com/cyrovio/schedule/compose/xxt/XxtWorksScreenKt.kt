/*
 * Provides the works screen's loading item and its empty state: a works glyph with a title and a
 * body saying that pulling down re-syncs.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.xxt.XxtAggregator
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkStatus

import com.cyrovio.schedule.compose.uikit.DsColor

/**
 * XxtWorksScreen 的私有辅助。
 */
private const val LOADING_WORKS = "正在获取作业列表…"

private const val EMPTY_TITLE_WORKS = "暂无作业"

private const val EMPTY_BODY_WORKS = "学习通发布作业后会出现在这里；下拉可重新同步。"

private val loadingWorks: @Composable LazyItemScope.() -> Unit = {
    XxtLoadingBlock(LOADING_WORKS)
}

/**
 * The helper tint keeps the empty-state glyph muted.
 */
private val emptyWorks: @Composable LazyItemScope.() -> Unit = {
    XxtMessageBlock(XxtGlyph.Works, EMPTY_TITLE_WORKS, EMPTY_BODY_WORKS, tint = DsColor.textHelper)
}

/** 作业列表：按状态筛选，按截止时间排序；点一项进详情。 */
@Composable
fun XxtWorksScreen(
    state: XxtUiState,
    onRefresh: () -> Unit,
    onOpenWork: (XxtWorkItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val now = rememberXxtNow()
    var filterName by rememberSaveable { mutableStateOf(XxtWorkFilter.All.name) }
    val filter = XxtWorkFilter.entries.firstOrNull { it.name == filterName } ?: XxtWorkFilter.All
    val shown = XxtAggregator.sortWorks(state.works).filter { filter.matches(it, now) }
    XxtScreenFrame(modifier) {
        XxtRefreshBox(loading = state.refreshing, onRefresh = onRefresh) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = xxtListBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item(key = "works-filter") {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        XxtWorkFilter.entries.forEach { f ->
                            XxtFilterChip(
                                label = "${f.label} ${state.works.count { f.matches(it, now) }}",
                                selected = f == filter,
                                onClick = { filterName = f.name },
                            )
                        }
                    }
                }
                state.worksError?.let { e -> item(key = "works-error") { XxtDetailInlineError(e, onRefresh) } }
                when {
                    state.worksLoading && state.works.isEmpty() -> item(key = "works-loading", content = loadingWorks)
                    shown.isEmpty() -> item(key = "works-empty", content = emptyWorks)
                    else -> items(shown, key = { "work-${it.id}" }) { XxtWorkRow(it, now, onOpenWork) }
                }
            }
        }
    }
}

@Composable
internal fun XxtWorkRow(item: XxtWorkItem, now: Long, onOpenWork: (XxtWorkItem) -> Unit) {
    val status = item.effectiveStatus(now)
    val tone = xxtWorkTone(status)
    XxtCard(onClick = { onOpenWork(item) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            XxtGlyphIcon(XxtGlyph.Works, tone, 19.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(item.title.ifBlank { "未命名作业" }, DsType.rowTitle, maxLines = 2)
                Spacer(Modifier.height(2.dp))
                DsText(item.courseName.ifBlank { "未知课程" }, DsType.helper, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                DsText(
                    if (status == XxtWorkStatus.NOT_STARTED) "${XxtUiFormat.deadline(item.deadlineAtMillis)} · 剩 ${xxtRemainingLabel(item, now)}"
                    else XxtUiFormat.deadline(item.deadlineAtMillis),
                    DsType.helper.copy(color = xxtDeadlineTone(item, now)),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            XxtDetailStatusBadge(text = status.label, kind = xxtWorkBadgeKind(status))
        }
    }
}
