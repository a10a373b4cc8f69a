/*
 * Renders the study-report home page and switches its body on the loading, error, empty or ready
 * state it is given. In the ready state, one ReportData snapshot feeds three sections in order:
 * overview metrics, report entries, and weekly to-dos. The weekly digest and the term report are
 * rebuilt from that snapshot's fields each time they are needed: in the entry list, the to-do
 * list, the share text and the export. They stay consistent only because every call passes the
 * same inputs. Navigation, sharing, exporting and retrying are left to the caller through the
 * lambdas passed in.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.report.ExportModel
import com.cyrovio.schedule.core.domain.report.ReportExport
import com.cyrovio.schedule.core.domain.report.ReportFormatter
import com.cyrovio.schedule.core.domain.report.TermReportBuilder
import com.cyrovio.schedule.core.domain.report.WeeklyDigestBuilder
import java.time.LocalDate

@Composable
fun ReportHomeScreen(
    state: ReportScreenState,
    data: ReportData?,
    onBack: () -> Unit,
    onOpenDigest: () -> Unit,
    onOpenTerm: () -> Unit,
    onOpenHeatmap: () -> Unit,
    onOpenComparison: () -> Unit,
    onOpenForecast: () -> Unit,
    onShare: ((String) -> Unit)? = null,
    onExport: ((ReportExport) -> Unit)? = null,
    onRetry: () -> Unit = {},
) {
    // The week label is omitted when there is no current week. Each top action is shown only when
    // both its callback and the data are present.
    ReportPage(
        title = "学习报告",
        subtitle = "周报 · 学期报告 · 热力图 · 预测",
        onBack = onBack,
        weekLabel = data?.currentWeek?.let { week -> "第 $week 周" },
        actions = {
            if (onShare != null && data != null) {
                // The share text is built inside the click handler, so the digest and term report
                // are only computed when the user actually taps.
                ReportTopAction("分享", { onShare(homeShareText(data)) })
            }
            if (onExport != null && data != null) {
                // This gap is emitted whenever export is shown, even if the share action is
                // hidden.
                Spacer(Modifier.width(6.dp))
                ReportTopAction("导出", { onExport(homeExport(data)) })
            }
        },
    ) {
        when (state) {
            ReportScreenState.LOADING -> ReportLoadingState("正在汇总本学期数据…")
            ReportScreenState.ERROR -> ReportSectionCard {
                ReportErrorState(
                    title = "报告生成失败",
                    body = "读取课表或成绩时出错了，重试一次看看。",
                    onRetry = onRetry,
                )
            }
            ReportScreenState.EMPTY -> ReportSectionCard {
                ReportEmptyState(
                    title = "暂无报告数据",
                    body = "回到首页确认课表已经读取成功之后，再回来查看学习报告。",
                    hint = "可以新建课程或点导入开始体验",
                )
            }
            ReportScreenState.READY -> {
                // If the state is READY but the data is null, the body returns early and stays
                // empty rather than failing.
                val content = data ?: return@ReportPage
                HomeOverviewSection(content)
                Spacer(Modifier.height(reportSectionGap))
                HomeEntriesSection(
                    data = content,
                    onOpenDigest = onOpenDigest,
                    onOpenTerm = onOpenTerm,
                    onOpenHeatmap = onOpenHeatmap,
                    onOpenComparison = onOpenComparison,
                    onOpenForecast = onOpenForecast,
                )
                Spacer(Modifier.height(reportSectionGap))
                HomeInsightSection(content)
            }
        }
    }
}

@Composable
private fun HomeOverviewSection(data: ReportData) {
    // The weekly figures are null before the term has a current week, and every tile below falls
    // back to 0 in that case.
    val weekly = data.currentWeek?.let { data.stats.week(it) }
    // The subtitle prints week 0 when a start date exists but the current week is null.
    ReportSectionHeader(
        title = "本学期速览",
        subtitle = if (data.semesterStart == null) {
            "还没有设置开学日期"
        } else {
            "第 ${data.currentWeek ?: 0} 周 / 共 ${data.totalWeeks} 周"
        },
        badge = if (data.hasCourses) "${data.stats.classDays} 教学日" else null,
    )
    Spacer(Modifier.height(10.dp))
    // Without courses, only a skeleton card is shown, and the metric tiles and the progress ring
    // are skipped entirely.
    if (!data.hasCourses) {
        ReportSectionCard { ReportRingSkeleton() }
        return
    }
    // The hour tiles divide minutes by 60 and keep one decimal; for example, 270 weekly minutes
    // shows 4.5. The weekly average divides total hours by the week count, clamped to at least 1
    // so that zero weeks cannot divide by zero; for example, 3600 minutes over 18 weeks gives 60 /
    // 18, shown as 3.3.
    ReportMetricRow(
        listOf(
            ReportMetricTileData(
                label = "本周课节",
                value = "${weekly?.classCount ?: 0}",
                unit = "节",
                caption = "按实际发生统计",
                DsColor.primary,
            ),
            ReportMetricTileData(
                label = "本周学时",
                value = StatsTime.formatDecimal((weekly?.minutes ?: 0) / 60.0, 1),
                unit = "h",
                caption = "周均 ${StatsTime.formatDecimal(data.stats.totalMinutes / 60.0 / data.totalWeeks.coerceAtLeast(1), 1)}h",
                DsColor.secondary,
            ),
            ReportMetricTileData(
                label = "课程门数",
                value = "${data.stats.courses.size}",
                unit = "门",
                caption = "重课 ${data.load.heavyCourses.size} 门",
                DsColor.tertiary,
            ),
        ),
    )
    Spacer(Modifier.height(12.dp))
    ReportSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The progress fraction is scaled to a whole-number percentage, so 0.25 shows 25%. The
            // accessibility text reads "not started" when there is no current week.
            ReportRingChart(
                progress = data.progress,
                centerValue = "${StatsTime.formatDecimal(data.progress * 100.0, 0)}%",
                centerLabel = "学期进度",
                modifier = Modifier.size(112.dp),
                caption = if (data.currentWeek == null) "未开学" else "第 ${data.currentWeek} / ${data.totalWeeks} 周",
            )
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank term label falls back to the generic "this term" text.
                DsText(
                    if (data.termLabel.isNotBlank()) data.termLabel else "本学期",
                    DsType.title,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                DsText(
                    "累计 ${data.stats.classCount} 节 · ${StatsTime.formatMinutesCompact(data.stats.totalMinutes)}",
                    DsType.helper,
                    maxLines = 2,
                )
                Spacer(Modifier.height(4.dp))
                DsText(
                    "空闲 ${data.stats.freeDays} 天 · 空闲星期 ${data.stats.freeWeekdays.size} 个",
                    DsType.helper,
                    maxLines = 2,
                )
                // The attendance rate line is added only when attendance records exist, so terms
                // with no records show no empty rate.
                if (data.attendance.hasRecords) {
                    Spacer(Modifier.height(4.dp))
                    DsText(
                        "出勤率 ${data.attendance.overall.rateText}",
                        DsType.badge.copy(color = DsColor.textBody, fontWeight = FontWeight.W600),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun HomeEntriesSection(
    data: ReportData,
    onOpenDigest: () -> Unit,
    onOpenTerm: () -> Unit,
    onOpenHeatmap: () -> Unit,
    onOpenComparison: () -> Unit,
    onOpenForecast: () -> Unit,
) {
    // A missing current week is treated as week 1, so a digest can still be built before the term
    // has started.
    val digest = WeeklyDigestBuilder.build(
        stats = data.stats,
        week = data.currentWeek ?: 1,
        attendance = data.attendance,
        grades = data.grades,
        load = data.load,
        semesterStart = data.semesterStart,
        totalWeeks = data.totalWeeks,
    )
    // The term report is computed here only for the grade average shown on the term-report entry.
    val term = TermReportBuilder.build(
        stats = data.stats,
        grades = data.grades,
        attendance = data.attendance,
        totalWeeks = data.totalWeeks,
        termLabel = data.termLabel,
    )

    ReportSectionHeader(
        title = "报告入口",
        subtitle = "每一份都可以分享或导出 CSV",
    )
    Spacer(Modifier.height(10.dp))
    ReportSectionCard {
        // The warning badge appears only when the digest has at least one critical item, and it
        // shows that count.
        ReportEntryRow(
            title = "每周小结",
            desc = "本周数据、趋势对比与可执行建议",
            badgeText = if (digest.criticalCount > 0) "${digest.criticalCount} 要紧" else null,
            onClick = onOpenDigest,
        )
        DsDivider(inset = 0.dp)
        ReportEntryRow(
            title = "学期报告",
            desc = "成绩分布、学时结构与目标差距",
            value = if (term.grade.total > 0) {
                "均分 ${term.grade.averageScore?.let { StatsTime.formatDecimal(it, 1) } ?: "-"}"
            } else {
                null
            },
            onClick = onOpenTerm,
        )
        DsDivider(inset = 0.dp)
        ReportEntryRow(
            title = "时间热力图",
            desc = "星期 × 节次的课程密度与空闲推荐",
            onClick = onOpenHeatmap,
        )
        DsDivider(inset = 0.dp)
        ReportEntryRow(
            title = "学期对比",
            desc = "与上一学期比，学时与课程的变化归因",
            onClick = onOpenComparison,
        )
        DsDivider(inset = 0.dp)
        ReportEntryRow(
            title = "期末预测",
            desc = "整学期学时外推、课程负荷与挂科风险",
            onClick = onOpenForecast,
        )
    }
}

@Composable
private fun HomeInsightSection(data: ReportData) {
    // This rebuilds the same digest that the entry section built, from identical inputs, so the
    // action list here matches the critical count shown there.
    val digest = WeeklyDigestBuilder.build(
        stats = data.stats,
        week = data.currentWeek ?: 1,
        attendance = data.attendance,
        grades = data.grades,
        load = data.load,
        semesterStart = data.semesterStart,
        totalWeeks = data.totalWeeks,
    )

    ReportSectionHeader(
        title = "本周待办",
        subtitle = "从报告里挑出来的、能立刻做的事",
        badge = digest.actions.takeIf { it.isNotEmpty() }?.let { "${it.size} 项" },
    )
    Spacer(Modifier.height(10.dp))
    // An empty action list shows a placeholder skeleton and returns before the list is drawn.
    if (digest.actions.isEmpty()) {
        ReportSectionCard { ReportActionListSkeleton() }
        return
    }
    ReportActionList(
        items = digest.actions.map {
            // Each digest action maps one-to-one, in the same order, to a UI item, carrying its
            // title, detail, tag and priority.
            ReportActionItem(it.title, it.detail, it.tag, it.priority)
        },
    )
}

@Composable
private fun ReportEntryRow(
    title: String,
    desc: String,
    onClick: () -> Unit,
    value: String? = null,
    badgeText: String? = null,
) {
    // The click area covers the whole row width. Only vertical padding is applied, so the text
    // lines up with the card edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Giving the text column weight 1 lets it take the remaining width, which pushes the
        // chevron to the far right. Long descriptions wrap at two lines.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(
                    title,
                    DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
                    maxLines = 1,
                )
                // The badge sits beside the title only when a badge text is supplied.
                if (badgeText != null) {
                    Spacer(Modifier.width(6.dp))
                    DsBadge(badgeText, kind = DsBadgeKind.Warning)
                }
            }
            Spacer(Modifier.height(2.dp))
            DsText(desc, DsType.helper, maxLines = 2)
            // The optional value line, such as the grade average, is drawn only when given.
            if (value != null) {
                Spacer(Modifier.height(3.dp))
                DsText(
                    value,
                    DsType.badge.copy(color = DsColor.textBody),
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Canvas2Chevron()
    }
}

@Composable
private fun Canvas2Chevron() {
    val color = DsColor.textHelper
    // Draws a right-pointing chevron in a 14dp box. Two round-capped strokes, each 14% of the
    // width thick, run from the top-left point (25%, 12%) and the bottom-left point (25%, 88%) to
    // the tip at (78%, 50%).
    Canvas(
        Modifier.size(14.dp),
    ) {
        val w = size.width
        val h = size.height
        val s = w * 0.14f
        drawLine(color, Offset(w * 0.25f, h * 0.12f), Offset(w * 0.78f, h * 0.5f), s, cap = StrokeCap.Round)
        drawLine(color, Offset(w * 0.78f, h * 0.5f), Offset(w * 0.25f, h * 0.88f), s, cap = StrokeCap.Round)
    }
}

/** 把周报与学期报告拼成一份可分享的文本摘要。 */
fun homeShareText(data: ReportData): String {
    // Both reports use the same inputs as the on-screen sections, including week 1 when no current
    // week is set, so the shared text matches what the page shows.
    val digest = WeeklyDigestBuilder.build(
        stats = data.stats,
        week = data.currentWeek ?: 1,
        attendance = data.attendance,
        grades = data.grades,
        load = data.load,
        semesterStart = data.semesterStart,
        totalWeeks = data.totalWeeks,
    )
    val term = TermReportBuilder.build(
        stats = data.stats,
        grades = data.grades,
        attendance = data.attendance,
        totalWeeks = data.totalWeeks,
        termLabel = data.termLabel,
    )
    // The formatter combines the digest and the term report into one text string.
    return ReportFormatter.shareSummary(digest, term)
}

/** 把首页关键数据打成一份导出模型。 */
fun homeExport(data: ReportData): ReportExport {
    // The export rebuilds both reports on every call, so the file always reflects the data passed
    // in at that moment.
    val digest = WeeklyDigestBuilder.build(
        stats = data.stats,
        week = data.currentWeek ?: 1,
        attendance = data.attendance,
        grades = data.grades,
        load = data.load,
        semesterStart = data.semesterStart,
        totalWeeks = data.totalWeeks,
    )
    val term = TermReportBuilder.build(
        stats = data.stats,
        grades = data.grades,
        attendance = data.attendance,
        totalWeeks = data.totalWeeks,
        termLabel = data.termLabel,
    )
    // The export date comes from the device clock when this is called. The meta lines record the
    // term, week count and class count. The sheets are ordered with the weekly digest first and
    // the term report second.
    return ExportModel.export(
        prefix = "学习报告",
        title = "学习报告",
        date = StatsTime.isoDate(LocalDate.now()),
        summary = listOf(
            "学期 ${data.termLabel}",
            "周数 ${data.totalWeeks}",
            "课节 ${data.stats.classCount}",
        ),
        sheets = listOf(
            ExportModel.weeklyDigestSheet(digest),
            ExportModel.termReportSheet(term),
        ),
    )
}
