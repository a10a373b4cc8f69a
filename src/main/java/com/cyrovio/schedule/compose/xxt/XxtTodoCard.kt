/*
 * Renders a to-do summary card from one XxtUiState and a current time taken from rememberXxtNow.
 * XxtTodoCard filters the works and exams, derives a tone, a count, a summary line and the nearest
 * work and exam, then picks a header text and a body by load state. The body is a syncing gap, an
 * error row, an empty-day row, or two stat tiles plus a footer line. The private XxtTodoStatTile
 * and XxtTodoFooterLine only draw what the card has already filtered and chosen. Navigation, and
 * the optional retry, go back to the caller through its callbacks.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.xxt.XxtAggregator
import com.cyrovio.schedule.core.data.xxt.XxtExamItem
import com.cyrovio.schedule.core.data.xxt.XxtExamStatus
import com.cyrovio.schedule.core.data.xxt.XxtTime
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkStatus

/**
 * Works and exams are opened through separate callbacks. The error row shows a retry pill only
 * when onRefresh is non-null.
 */
@Composable
fun XxtTodoCard(
    state: XxtUiState,
    onOpenWorks: () -> Unit,
    onOpenExams: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val now = rememberXxtNow()
    // Everything below is derived from the same now value, so the filters, the summary and the
    // footer texts agree on a single instant.
    val buckets = XxtAggregator.bucketWorks(state.works, now)
    // Only works in the dueSoon bucket whose effective status at now is NOT_STARTED or UNKNOWN
    // count as pending, so works in any other status are left out of the badge and the tiles.
    val next24HourWorks = buckets.dueSoon.filter {
        val status = effectiveStatus(it, now)
        status == XxtWorkStatus.NOT_STARTED ||
            status == XxtWorkStatus.UNKNOWN
    }
    // An exam counts only if it has a start time, starts today, and is not FINISHED at now. Exams
    // with a null startAtMillis are dropped here.
    val todayExams = XxtAggregator.sortExams(state.exams).filter { exam ->
        val startAt = exam.startAtMillis
        startAt != null &&
            XxtTime.isToday(startAt, now) &&
            effectiveExamStatus(exam, now) != XxtExamStatus.FINISHED
    }
    // A null deadline maps to Long.MAX_VALUE and so sorts last. nextWork is null only when
    // next24HourWorks is empty; nextExam behaves the same way.
    val nextWork = next24HourWorks.minByOrNull { it.deadlineAtMillis ?: Long.MAX_VALUE }
    val nextExam = todayExams.minByOrNull { it.startAtMillis ?: Long.MAX_VALUE }
    val loading = state.worksLoading || state.examsLoading
    // worksError takes priority, so examsError is shown only when the works side has no error.
    val error = state.worksError ?: state.examsError
    // hasLoaded means any cached items exist. The loading and error states replace the content
    // only when nothing is cached, so stale data stays visible during a refresh or after a
    // failure.
    val hasLoaded = state.works.isNotEmpty() || state.exams.isNotEmpty()
    // The prefix meaning "today's to-do:" is stripped so the header can add its own "due today:"
    // prefix at the fallback branch of the header text.
    val summary = XxtAggregator.todayTodoSummary(state.works, state.exams, now).removePrefix("今日待办：")
    val hasTasks = next24HourWorks.isNotEmpty() || todayExams.isNotEmpty()
    // Works outrank exams. With 1 pending work and 2 exams the tone is warning, with only exams it
    // is primary, and with neither it is success.
    val tone = when {
        next24HourWorks.isNotEmpty() -> DsColor.warning
        todayExams.isNotEmpty() -> DsColor.primary
        else -> DsColor.success
    }
    XxtCard(modifier = modifier, tint = tone) {
        // —— 头部入口 ——
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(dsContinuousShape(16.dp))
                .clickable(onClick = onOpenWorks)
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(dsContinuousShape(13.dp))
                    .background(tone.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph shows the works icon while anything is pending and a check mark
                // otherwise, tinted with the same tone as its backdrop.
                XxtGlyphIcon(if (hasTasks) XxtGlyph.Works else XxtGlyph.Check, tone, size = 22.dp)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText("今日待办", DsType.title)
                    if (hasTasks) {
                        Spacer(Modifier.width(8.dp))
                        // The badge count is the sum of both lists, so 2 works and 1 exam give "3
                        // 项". It turns Warning whenever at least one work is pending.
                        DsBadge(
                            "${next24HourWorks.size + todayExams.size} 项",
                            if (next24HourWorks.isNotEmpty()) DsBadgeKind.Warning else DsBadgeKind.Primary,
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                DsText(
                    when {
                        loading && !hasLoaded -> "正在同步学习通…"
                        error != null && !hasLoaded -> "同步失败，点击查看已缓存内容"
                        summary == "无" -> "今天没有到期的作业或考试"
                        else -> "今日到期：$summary"
                    },
                    DsType.helper,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The spinner replaces the chevron under the same condition that blanks the body, so
            // the header alone signals the first sync.
            if (loading && !hasLoaded) {
                DsSpinner(modifier = Modifier.size(18.dp), tint = DsColor.primary)
            } else {
                XxtGlyphIcon(XxtGlyph.ChevronRight, DsColor.textHelper, size = 16.dp)
            }
        }

        // —— 主体：错误 / 空 / 有任务 ——
        when {
            // Nothing is drawn here while loading; the spinner in the header carries the state.
            loading && !hasLoaded -> {
                Spacer(Modifier.height(2.dp))
            }
            // If cached items exist, an error is never shown here and the card falls through to
            // the task or empty branches.
            error != null && !hasLoaded -> {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(dsContinuousShape(16.dp))
                        .background(DsColor.errorSoft)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    XxtGlyphIcon(XxtGlyph.Alert, DsColor.error, size = 18.dp)
                    Spacer(Modifier.width(8.dp))
                    DsText(
                        error,
                        DsType.helper,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Without an onRefresh callback the error row has no retry action.
                    if (onRefresh != null) {
                        Spacer(Modifier.width(8.dp))
                        XxtActionPill(
                            label = "重试",
                            tone = DsColor.error,
                            onClick = onRefresh,
                        )
                    }
                }
            }
            // hasTasks looks at the filtered lists, so cached works that are all done or not due
            // soon still lead to this empty-day panel.
            !hasTasks -> {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(dsContinuousShape(16.dp))
                        .background(DsColor.successSoft)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(DsShapes.pill)
                            .background(DsColor.success.copy(alpha = 0.16f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        XxtGlyphIcon(XxtGlyph.Check, DsColor.successText, size = 17.dp)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        DsText("今天暂时没有待办", DsType.body.copy(color = DsColor.textTitle, fontWeight = DsType.weightSemi))
                        Spacer(Modifier.height(2.dp))
                        DsText(
                            "未来 24 小时没有待交作业，今天也没有考试。",
                            DsType.helper,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The empty panel still offers the works list through onOpenWorks.
                    XxtActionPill(
                        label = "查看作业",
                        tone = DsColor.successText,
                        onClick = onOpenWorks,
                    )
                }
            }
            else -> {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The hint falls back to now if nextWork has no deadline. That can only happen
                    // when every pending work lacks one, because nulls sort last at the nextWork
                    // step.
                    XxtTodoStatTile(
                        count = next24HourWorks.size,
                        label = "24h 内截止",
                        hint = nextWork?.let { "${XxtUiFormat.clock(it.deadlineAtMillis ?: now)} 截止" } ?: "暂无",
                        icon = XxtGlyph.Clock,
                        tone = DsColor.warning,
                        onClick = onOpenWorks,
                        modifier = Modifier.weight(1f),
                    )
                    // The exam tile routes to onOpenExams, while the header and the works tile
                    // both route to onOpenWorks.
                    XxtTodoStatTile(
                        count = todayExams.size,
                        label = "今日考试",
                        hint = nextExam?.let { "${XxtUiFormat.clock(it.startAtMillis ?: now)} 开考" } ?: "暂无",
                        icon = XxtGlyph.Exams,
                        tone = DsColor.primary,
                        onClick = onOpenExams,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(10.dp))
                // This line is reached only when at least one list is non-empty, so the footer
                // normally takes its work or exam branch.
                XxtTodoFooterLine(nextWork = nextWork, nextExam = nextExam, now = now)
            }
        }
    }
}

/**
 * 待办统计小块：圆角浅色卡片 + 醒目数字 + 标签 / 补充信息。
 */
@Composable
private fun XxtTodoStatTile(
    count: Int,
    label: String,
    hint: String,
    icon: XxtGlyph,
    tone: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The haptic fires before onClick, so the feedback comes even if the callback navigates away.
    val haptic = rememberDsHaptic()
    Column(
        modifier = modifier
            .clip(dsContinuousShape(16.dp))
            .background(tone.copy(alpha = 0.08f))
            .border(DsElevation.hairline, tone.copy(alpha = 0.20f), dsContinuousShape(16.dp))
            .clickable {
                haptic(DsHapticType.VirtualKey)
                onClick()
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            XxtGlyphIcon(icon, tone, size = 15.dp)
            Spacer(Modifier.width(6.dp))
            // The flexible spacer pushes the count to the right edge, whatever the label length.
            DsText(label, DsType.sectionHeader.copy(color = DsColor.textBody), maxLines = 1)
            Spacer(Modifier.weight(1f))
            DsText(
                text = count.toString(),
                style = DsType.title.copy(color = tone),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(4.dp))
        DsText(hint, DsType.sectionHeader, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * 待办底部提示行：以一个小圆点引出"最近截止 / 考试"信息。
 */
@Composable
private fun XxtTodoFooterLine(
    nextWork: XxtWorkItem?,
    nextExam: XxtExamItem?,
    now: Long,
) {
    val deadline = nextWork?.deadlineAtMillis
    val startAt = nextExam?.startAtMillis
    // A work with a deadline takes priority over the exam. The exam line shows only when there is
    // no such work, and the generic prompt to open the platform shows when neither is available.
    val (text, tone) = when {
        nextWork != null && deadline != null -> {
            val remaining = XxtTime.remaining(deadline, now)
            "最近截止：${nextWork.title} · 剩 $remaining" to DsColor.warningText
        }
        nextExam != null && startAt != null -> {
            // listOfNotNull plus takeIf drops a blank location, so the text is the time and title
            // alone, or those followed by " · " and the location.
            val label = listOfNotNull(
                "第一场考试：${XxtUiFormat.clock(startAt)} ${nextExam.title}",
                nextExam.location.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            label to DsColor.primary
        }
        else -> "打开学习通查看完整安排" to DsColor.textHelper
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the same tone as the text: warning for a work, primary for an exam, helper
        // gray otherwise.
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(DsShapes.pill)
                .background(tone),
        )
        Spacer(Modifier.width(8.dp))
        DsText(
            text = text,
            style = DsType.sectionHeader.copy(color = tone),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
