/*
 * Provides the exams screen's loading list item.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.xxt.XxtAggregator
import com.cyrovio.schedule.core.data.xxt.XxtExamItem
import com.cyrovio.schedule.core.data.xxt.XxtExamStatus

/**
 * XxtExamsScreen 的私有辅助。
 */
private const val LOADING_EXAMS = "正在获取考试安排…"

/**
 * Shown through XxtLoadingBlock rather than XxtDetailLoading.
 */
private val loadingExams: @Composable LazyItemScope.() -> Unit = {
    XxtLoadingBlock(LOADING_EXAMS)
}

/** 考试列表：进行中与未开始的在前，已结束的在后。 */
@Composable
fun XxtExamsScreen(
    state: XxtUiState,
    onRefresh: () -> Unit,
    onOpenExam: (XxtExamItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val now = rememberXxtNow()
    val (done, open) = XxtAggregator.sortExams(state.exams).partition { effectiveExamStatus(it, now) == XxtExamStatus.FINISHED }
    val shown = open + done
    XxtScreenFrame(modifier) {
        XxtRefreshBox(loading = state.refreshing, onRefresh = onRefresh) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = xxtListBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                state.examsError?.let { e -> item(key = "exams-error") { XxtDetailInlineError(e, onRefresh) } }
                when {
                    state.examsLoading && state.exams.isEmpty() -> item(key = "exams-loading", content = loadingExams)
                    shown.isEmpty() -> item(key = "exams-empty") {
                        XxtMessageBlock(XxtGlyph.Exams, "暂无考试", "学习通发布考试后会出现在这里；下拉可重新同步。", DsColor.textHelper)
                    }
                    else -> itemsIndexed(shown, key = { i, e -> "exam-$i-${e.id}" }) { _, e ->
                        XxtExamRow(item = e, now = now, onClick = onOpenExam, isListMode = true)
                    }
                }
            }
        }
    }
}

@Composable
internal fun XxtExamRow(item: XxtExamItem, now: Long, onClick: (XxtExamItem) -> Unit, isListMode: Boolean = false) {
    val status = effectiveExamStatus(item, now)
    val tone = xxtExamTone(status)
    XxtCard(onClick = { onClick(item) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            XxtGlyphIcon(XxtGlyph.Exams, tone, 19.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(item.title.ifBlank { "未命名考试" }, DsType.rowTitle, maxLines = 2)
                Spacer(Modifier.height(2.dp))
                DsText(item.courseName.ifBlank { "未知课程" }, DsType.helper, maxLines = 1)
                if (isListMode) {
                    Spacer(Modifier.height(2.dp))
                    DsText(xxtExamRange(item).ifBlank { "时间待定" }, DsType.helper, maxLines = 1)
                }
            }
            Spacer(Modifier.width(8.dp))
            XxtDetailStatusBadge(text = status.label, kind = xxtExamBadgeKind(status))
        }
    }
}
