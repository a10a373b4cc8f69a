/*
 * Renders the term report screen and builds the term export. TermReportScreen picks a body from
 * ReportScreenState. Only READY with a non-null TermReport draws the stacked sections, each
 * reading its slice of the report. The top-bar share and export actions turn the same report into
 * formatted text or, through termExport, a ReportExport. The private sections share no state: each
 * gets the whole report, and several return early with an empty-state card when their data is
 * missing.
 */
package com.cyrovio.schedule.compose.report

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
import androidx.compose.ui.graphics.Color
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
import com.cyrovio.schedule.core.domain.report.TermReport

import java.time.LocalDate

/**
 * The caller owns the state and the report, and the two are read independently. A READY state with
 * a null report leaves the page body empty. Share, export and retry are callbacks, so this screen
 * performs no I/O itself. onRetry defaults to a no-op, so the error card's retry does nothing
 * unless the caller supplies one.
 */
@Composable
fun TermReportScreen(
    state: ReportScreenState,
    report: TermReport?,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)? = null,
    onExport: ((ReportExport) -> Unit)? = null,
    onRetry: () -> Unit = {}
) {
    // The term label is used as the subtitle, but a null report or a blank label both fall back to
    // the fixed tagline.
    val termLabel = report?.termLabel?.takeIf { it.isNotBlank() }
        ?: "学时 · 成绩 · 目标"

    // The trailing session count appears only for a report with at least one session, so "0 节" is
    // never shown.
    ReportPage(
        title = "学期报告",
        subtitle = termLabel,
        onBack = onBack,
        trailing = if (report != null && report.totalSessions > 0) "${report.totalSessions} 节" else null,
        action = {
            if (onShare != null && report != null) {
                // The share text is built from the report when clicked, not when composed, so it
                // reflects the report captured in this composition.
                ReportTopAction("分享", onClick = { onShare(ReportFormatter.termReport(report)) })
            }
            if (onExport != null && report != null) {
                // This spacer sits inside the export branch, so it also appears when there is no
                // share button before it.
                Spacer(Modifier.width(6.dp))
                ReportTopAction("导出", onClick = { onExport(termExport(report)) })
            }
        }
    ) {
        // The when covers all four states, and only READY draws report content.
        when (state) {
            ReportScreenState.LOADING -> {
                ReportLoadingState("正在汇总学期数据…")
            }
            ReportScreenState.ERROR -> {
                ReportSectionCard {
                    ReportErrorState(
                        title = "学期报告生成失败",
                        subtitle = "读取学期数据时出错了，重试一次看看。",
                        onRetry = onRetry
                    )
                }
            }
            ReportScreenState.EMPTY -> {
                ReportSectionCard {
                    ReportEmptyState(
                        title = "还没有本学期数据",
                        subtitle = "为哪些课程结束后，这里会生成整学期的总结。"
                    )
                }
            }
            ReportScreenState.READY -> {
                if (report != null) {
                    TermOverviewSection(report)
                    Spacer(Modifier.height(reportSectionGap))
                    TermGradeSection(report)
                    Spacer(Modifier.height(reportSectionGap))
                    TermStructureSection(report)
                    Spacer(Modifier.height(reportSectionGap))
                    TermTargetSection(report)
                    // This is the one optional section: with no module rows it is left out
                    // entirely, with no empty-state card. The other sections always render and
                    // handle empty data themselves.
                    if (report.moduleRows.isNotEmpty()) {
                        Spacer(Modifier.height(reportSectionGap))
                        TermModuleSection(report)
                    }
                    Spacer(Modifier.height(reportSectionGap))
                    TermHighlightSection(report)
                }
            }
        }
    }
}

// ---------- 学期总览 ----------

@Composable
private fun TermOverviewSection(report: TermReport) {
    // The header repeats the term label only when it is non-blank; otherwise the trailing slot
    // gets null.
    ReportSectionHeader(
        title = "学期总览",
        subtitle = "学时、节奏与出勤",
        trailing = report.termLabel.takeIf { it.isNotBlank() }
    )
    Spacer(Modifier.height(10.dp))
    ReportMetricRow(
        listOf(
            ReportMetricTileData(
                "累计学时",
                StatsTime.formatDecimal(report.totalMinutes / 60.0, 1),
                "h",
                "共 ${report.totalSessions} 节课",
                DsColor.primary
            ),
            ReportMetricTileData(
                "周均学时",
                StatsTime.formatDecimal(report.weeklyAverageMinutes / 60.0, 1),
                "h",
                "最忙 ${report.busiestDayText}",
                DsColor.secondary
            ),
            ReportMetricTileData(
                "上课 / 空闲",
                "${report.classDays}",
                "天",
                "空闲 ${report.freeDays} 天 / 共 ${report.totalDays} 天",
                DsColor.tertiary
            )
        )
    )
    Spacer(Modifier.height(12.dp))
    ReportSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both the ring and the progress bar below guard against totalDays of zero to avoid
            // dividing by it. For example, 60 class days of 120 gives progress 0.5 and the centre
            // text "50%". With zero days the ring shows 0 and "-".
            ReportRingChart(
                progress = if (report.totalDays > 0) report.classDays.toFloat() / report.totalDays else 0f,
                centerValue = if (report.totalDays > 0) "${StatsTime.formatDecimal(report.classDays * 100.0 / report.totalDays, 0)}%" else "-",
                centerLabel = "有课天数占比",
                modifier = Modifier.size(112.dp),
                caption = "空闲 ${report.freeDays} 天",
                accent = DsColor.secondary
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                // The attendance line is drawn only when the text is neither null nor blank, and
                // its 4.dp gap goes with it.
                if (!report.attendanceRateText.isNullOrBlank()) {
                    DsText("出勤率 ${report.attendanceRateText}", DsType.title, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                }
                DsText(
                    "已上 ${report.totalSessions} 节 · 累计 ${StatsTime.formatMinutesCompact(report.totalMinutes)}",
                    DsType.helper,
                    maxLines = 2
                )
                Spacer(Modifier.height(6.dp))
                // This uses the same class-day fraction as the ring. The 空闲 and 有课 labels below
                // mark the bar's left and right ends.
                ReportProgressBar(
                    fraction = if (report.totalDays > 0) report.classDays.toFloat() / report.totalDays else 0f,
                    color = DsColor.secondary
                )
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    DsText("空闲", DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                    Spacer(Modifier.weight(1f))
                    DsText("有课", DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                }
            }
        }
    }
}

// ---------- 成绩分布 ----------

@Composable
private fun TermGradeSection(report: TermReport) {
    val grade = report.grade
    ReportSectionHeader(
        title = "成绩分布",
        subtitle = "按分数段统计",
        trailing = if (grade.total > 0) "${grade.total} 门" else null
    )
    Spacer(Modifier.height(10.dp))
    // With no graded courses, the section shows an empty card and returns, so the donut, legend
    // and key-value rows are skipped.
    if (grade.total == 0) {
        ReportSectionCard {
            ReportEmptyState(
                title = "本学期暂无成绩",
                subtitle = "录入课程成绩后，这里会按优秀 / 良好 / 及格统计。"
            )
        }
        return
    }
    ReportSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each band becomes a donut segment sized by its course count. Its colour comes from
            // gradeBandColor, so legend and chart colours match for the same label. The centre
            // shows the average score, or "-" when it is null.
            ReportDonutChart(
                segments = grade.bands.map { b ->
                    ReportStackSegment(b.label, b.count, "${b.count}", gradeBandColor(b.label))
                },
                modifier = Modifier.size(124.dp),
                centerValue = grade.averageScore?.let { StatsTime.formatDecimal(it, 1) } ?: "-",
                centerLabel = "加权均分"
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                ReportLegendRow(
                    grade.bands.map { b ->
                        ReportLegendItem(
                            "${b.label} ${b.lower}-${b.upper}",
                            "${b.count} 门 · ${b.shareText}",
                            gradeBandColor(b.label)
                        )
                    }
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        DsDivider(Modifier, 0.dp)
        Spacer(Modifier.height(8.dp))
        // A null median shows "-" instead of a number.
        ReportKeyValueRow("中位数", grade.medianScore?.let { StatsTime.formatDecimal(it, 1) } ?: "-")
        // The pass rate turns success-coloured at 0.9 or above. For example, 0.85 shows the
        // warning colour and 0.9 shows success.
        ReportKeyValueRow(
            "及格率",
            "${grade.passRateText}（${grade.passCount}/${grade.total} 门）",
            valueColor = if (grade.passRate >= 0.9) DsColor.success else DsColor.warning
        )
        ReportKeyValueRow(
            "优秀率",
            "${grade.excellentRateText}（${grade.excellentCount} 门）",
            valueColor = DsColor.secondary
        )
    }
}

// ---------- 学时结构 ----------

@Composable
private fun TermStructureSection(report: TermReport) {
    val structure = report.structure
    ReportSectionHeader(
        title = "学时结构",
        subtitle = "时段 / 星期 / 课程三个维度",
        trailing = StatsTime.formatMinutesCompact(structure.totalMinutes)
    )
    Spacer(Modifier.height(10.dp))
    // The empty check looks only at the time-of-day parts. When they are empty, the early return
    // also skips the weekday and course cards.
    if (structure.parts.isEmpty()) {
        ReportSectionCard {
            ReportEmptyState(title = "暂无结构数据", subtitle = "完成课程后这里会给出学时分布。")
        }
        return
    }
    // parts
    ReportSectionCard {
        ReportSubhead("按时段", "上午 / 下午 / 晚上")
        Spacer(Modifier.height(8.dp))
        // Part colours are chosen by index modulo three, so a fourth part would reuse the primary
        // colour.
        val partColors = listOf(DsColor.primary, DsColor.secondary, DsColor.tertiary)
        ReportStackedBar(
            structure.parts.mapIndexed { i, s ->
                ReportStackSegment(s.label, s.minutes, s.shareText, partColors[i % partColors.size])
            }
        )
        Spacer(Modifier.height(10.dp))
        ReportLegendRow(
            structure.parts.mapIndexed { i, s ->
                ReportLegendItem(s.label, "${StatsTime.formatMinutesCompact(s.minutes)} · ${s.shareText}", partColors[i % partColors.size])
            }
        )
    }
    Spacer(Modifier.height(12.dp))
    // weekdays
    ReportSectionCard {
        ReportSubhead("按星期", "学期累计")
        Spacer(Modifier.height(8.dp))
        // The maximum is null for an empty weekday list, so nothing is highlighted. Every day tied
        // for the maximum is highlighted: two days at 300 minutes both light up.
        val max = structure.weekdays.maxOfOrNull { it.minutes }
        ReportBarChart(
            items = structure.weekdays.map { d ->
                ReportBarItem(
                    label = d.label,
                    value = d.minutes,
                    valueText = StatsTime.formatDecimal(d.minutes / 60.0, 1),
                    highlight = d.minutes == max
                )
            }
        )
    }
    // courses
    if (structure.courses.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        ReportSectionCard {
            ReportSubhead("课程学时", "共 ${structure.courses.size} 门")
            Spacer(Modifier.height(4.dp))
            // The divider is drawn before every row except the first, so it only separates rows.
            structure.courses.forEachIndexed { index, s ->
                if (index > 0) DsDivider(Modifier, 0.dp)
                ReportKeyValueRow(
                    label = s.label,
                    value = "${StatsTime.formatMinutesCompact(s.minutes)} · ${s.shareText}",
                    valueColor = DsColor.textBody
                )
            }
        }
    }
}

// ---------- 目标差距 ----------

@Composable
private fun TermTargetSection(report: TermReport) {
    // The met and missed counts appear in the subtitle even when the target list below is empty.
    ReportSectionHeader(
        title = "目标差距",
        subtitle = "已达成 ${report.metTargetCount} 项，未达成 ${report.missedTargetCount} 项"
    )
    Spacer(Modifier.height(10.dp))
    // No targets means an explanatory empty card, and the return skips the list card.
    if (report.targets.isEmpty()) {
        ReportSectionCard {
            ReportEmptyState(
                title = "还没有可比较的目标",
                subtitle = "记录目标学时 / 空闲日 / 出勤率后，这里会自动对照实际。"
            )
        }
        return
    }
    ReportSectionCard {
        report.targets.forEachIndexed { index, gap ->
            if (index > 0) DsDivider(Modifier, 0.dp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    DsText(
                        gap.label,
                        DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
                        maxLines = 1
                    )
                    Spacer(Modifier.height(2.dp))
                    // Target and actual share the gap's unit, and each is formatted with the same
                    // precision argument.
                    DsText(
                        "目标 ${StatsTime.formatDecimal(gap.target, 1)}${gap.unit} · 实际 ${StatsTime.formatDecimal(gap.actual, 1)}${gap.unit}",
                        DsType.helper,
                        maxLines = 2
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The badge shows the gap text, coloured as success when the target is met and as
                // a warning otherwise.
                DsBadge(
                    gap.gapText,
                    if (gap.met) DsBadgeKind.Success else DsBadgeKind.Warning
                )
            }
        }
    }
}

// ---------- 培养方案进度 ----------

@Composable
private fun TermModuleSection(report: TermReport) {
    ReportSectionHeader(title = "培养方案进度", subtitle = "离毕业还差多少")
    Spacer(Modifier.height(10.dp))
    ReportSectionCard {
        report.moduleRows.forEachIndexed { index, row ->
            if (index > 0) DsDivider(Modifier, 0.dp)
            Column(Modifier.padding(horizontal = 0.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        row.label,
                        DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
                        modifier = Modifier.weight(1f),
                        maxLines = 1
                    )
                    DsText(
                        "${StatsTime.formatDecimal(row.percent, 1)}%",
                        DsType.badge.copy(color = DsColor.primary, fontWeight = FontWeight.W700),
                        maxLines = 1
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Percent is scaled to a fraction, so 62.5 becomes 0.625. Rows not marked
                // configured draw the bar in the placeholder colour instead of primary.
                ReportProgressBar(
                    fraction = (row.percent / 100.0).toFloat(),
                    color = if (row.configured) DsColor.primary else DsColor.textPlaceholder
                )
                Spacer(Modifier.height(5.dp))
                // Earned, required and remaining credits come straight from the row; none is
                // computed here.
                DsText(
                    "已修 ${row.earned} / ${row.required} 学分 · 还差 ${row.remaining}",
                    DsType.badge.copy(color = DsColor.textHelper),
                    maxLines = 1
                )
            }
        }
    }
}

// ---------- 本学期亮点 ----------

@Composable
private fun TermHighlightSection(report: TermReport) {
    ReportSectionHeader(title = "本学期亮点", subtitle = "自动从数据里提炼")
    Spacer(Modifier.height(10.dp))
    ReportSectionCard {
        // With no highlights, a single helper line replaces the list, so the card is never blank.
        if (report.highlights.isEmpty()) {
            DsText("还没有可以总结的内容。", DsType.helper, maxLines = 2)
        } else {
            // Spacing is added only between highlights. Each one is a bullet row whose text takes
            // the remaining width and wraps to at most four lines.
            report.highlights.forEachIndexed { index, s ->
                if (index > 0) Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    DsText("·", DsType.body.copy(color = DsColor.primary), maxLines = 1)
                    Spacer(Modifier.width(6.dp))
                    DsText(s, DsType.helper, maxLines = 4, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Colours are chosen by exact label text. Any label other than the four listed, including an
 * unexpected one, falls through to the error colour.
 */
@Composable
private fun gradeBandColor(label: String): Color = when (label) {
    "优秀" -> DsColor.success
    "良好" -> DsColor.primary
    "中等" -> DsColor.info
    "及格" -> DsColor.warning
    else -> DsColor.error
}

/**
 * This is public and also called by the screen's export action. It packs a title, a kind, the ISO
 * date, three summary lines and a single term sheet into a ReportExport.
 */
fun termExport(report: TermReport): ReportExport {
    // The date is read from the system clock on every call, so exports of the same report on
    // different days carry different dates.
    val today = LocalDate.now()
    return ExportModel.export(
        "学期学习报告",
        "学期报告",
        StatsTime.isoDate(today),
        listOf("学期 ${report.termLabel}", "课节 ${report.totalSessions}", "学时 ${StatsTime.formatMinutesCompact(report.totalMinutes)}"),
        listOf(ExportModel.termReportSheet(report))
    )
}
