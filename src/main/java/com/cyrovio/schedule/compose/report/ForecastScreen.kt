/*
 * Renders the end-of-term forecast report as Compose UI, all of it read from one StudyForecast.
 * ForecastScreen chooses a body from ReportScreenState. Only in the READY state, with a non-null
 * forecast, it stacks four sections with reportSectionGap between them: overview metrics with a
 * week ring, a weekly-minutes curve, a course-load ranking and fail-risk alerts. The top-bar share
 * and export actions show only when their callback and a forecast are both present. Share passes
 * ReportFormatter.forecast text, and export passes the ReportExport built by forecastExport. None
 * of the composables holds state of its own.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.cyrovio.schedule.core.domain.report.RiskLevel
import com.cyrovio.schedule.core.domain.report.StudyForecast

import java.time.LocalDate

/**
 * Entry composable for the report. The forecast may be null while loading or after an error, so
 * every use of it is guarded. onRetry defaults to a no-op, so the error state's button does
 * nothing unless the caller supplies one.
 */
@Composable
fun ForecastScreen(
    state: ReportScreenState,
    forecast: StudyForecast?,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)? = null,
    onExport: ((ReportExport) -> Unit)? = null,
    onRetry: () -> Unit = {},
) {
    ReportPage(
        title = "期末预测",
        subtitle = "学时外推 · 课程负荷 · 风险提示",
        onBack = onBack,
        badge = forecast?.let { "第 ${it.currentWeek}/${it.totalWeeks} 周" },
        actions = {
            if (onShare != null && forecast != null) {
                ReportTopAction(label = "分享") {
                    onShare(ReportFormatter.forecast(forecast))
                }
            }
            if (onExport != null && forecast != null) {
                // This spacer belongs to the export branch, so it appears even when share is
                // hidden, leaving a 6dp gap before the export button.
                Spacer(modifier = Modifier.width(6.dp))
                ReportTopAction(label = "导出") { onExport(forecastExport(forecast)) }
            }
        },
    ) {
        // The when covers every state, but READY with a null forecast falls through the inner
        // check and renders an empty page body.
        when (state) {
            ReportScreenState.LOADING -> ReportLoadingState(message = "正在推算整学期…")
            ReportScreenState.ERROR -> ReportSectionCard {
                ReportErrorState(
                    title = "预测生成失败",
                    subtitle = "读取课表或成绩时出错了，重试一次看看。",
                    onAction = onRetry,
                )
            }
            ReportScreenState.EMPTY -> ReportSectionCard {
                ReportEmptyState(
                    title = "还没有可预测内容",
                    subtitle = "本学期还没有课程。添加课表后就能看到每周学时曲线、课程负担排行和失败风险提示。",
                )
            }
            ReportScreenState.READY -> {
                if (forecast != null) {
                    ForecastOverviewSection(forecast)
                    Spacer(modifier = Modifier.height(reportSectionGap))
                    ForecastCurveSection(forecast)
                    Spacer(modifier = Modifier.height(reportSectionGap))
                    ForecastCourseSection(forecast)
                    Spacer(modifier = Modifier.height(reportSectionGap))
                    ForecastRiskSection(forecast)
                }
            }
        }
    }
}

@Composable
private fun ForecastOverviewSection(forecast: StudyForecast) {
    // Copied into a local so the when below can compare it as a non-null Double after the null
    // branch.
    val gpaGap = forecast.gpaGap
    // takeIf turns a zero count into null, which hides the badge instead of showing "0 项高风险".
    ReportSectionHeader(
        title = "预测概览",
        subtitle = forecast.weeksLeftText,
        badge = forecast.highRiskCount.takeIf { it > 0 }?.let { "$it 项高风险" },
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Minutes are divided by 60.0 to give hours before formatting to one decimal, e.g. 5430
    // projected minutes becomes 90.5 h.
    ReportMetricRow(
        items = listOf(
            ReportMetricTileData(
                label = "整学期预计",
                value = StatsTime.formatDecimal(forecast.projectedTotalMinutes / 60.0, 1),
                unit = "h",
                caption = "已上 ${StatsTime.formatMinutesCompact(forecast.actualTotalMinutes)}",
                accent = DsColor.primary,
            ),
            ReportMetricTileData(
                label = "周均学时",
                value = StatsTime.formatDecimal(forecast.averageWeeklyMinutes / 60.0, 1),
                unit = "h",
                caption = "按 ${forecast.observedWeeks} 个有效周算",
                accent = DsColor.secondary,
            ),
            ReportMetricTileData(
                label = "预测绩点",
                value = forecast.projectedGpa4?.let { StatsTime.formatDecimal(it, 2) } ?: "-",
                caption = when {
                    // A null gap means no GPA could be compared against a target, so the tile asks
                    // for graded results instead.
                    gpaGap == null -> "需要已出分成绩"
                    // A positive gap means the projection is below target, e.g. 0.15 shows "还差
                    // 0.15". Zero or negative gaps fall to the else branch, which negates the
                    // value so it reads as a positive surplus.
                    gpaGap > 0 -> "距目标还差 ${StatsTime.formatDecimal(gpaGap, 2)}"
                    else -> "已超目标 ${StatsTime.formatDecimal(-gpaGap, 2)}"
                },
                accent = DsColor.tertiary,
            ),
        ),
    )
    Spacer(modifier = Modifier.height(12.dp))
    ReportSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReportRingChart(
                progress = if (forecast.totalWeeks > 0) {
                    // Fraction of the term elapsed, e.g. week 6 of 18 gives about 0.333. The value
                    // is not clamped, so a currentWeek past totalWeeks gives more than 1.
                    forecast.currentWeek.toFloat() / forecast.totalWeeks.toFloat()
                } else {
                    // Guards the division when totalWeeks is zero.
                    0f
                },
                centerValue = "${forecast.currentWeek}",
                centerLabel = "已过周次",
                modifier = Modifier.size(104.dp),
                caption = "共 ${forecast.totalWeeks} 周",
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                DsText(text = "还剩 ${forecast.remainingWeeks} 周", style = DsType.title, maxLines = 1)
                Spacer(modifier = Modifier.height(4.dp))
                DsText(
                    text = "按现在的节奏，学期末预计共上 ${StatsTime.formatMinutesCompact(forecast.projectedTotalMinutes)}。",
                    style = DsType.helper,
                    maxLines = 3,
                )
                // The pressure-week row is built only when there are peak weeks; otherwise the
                // summary text ends the column.
                if (forecast.loadPeaks.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DsText(
                            text = "压力周",
                            style = DsType.badge.copy(color = DsColor.textHelper),
                            maxLines = 1,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Each badge gets its own 4dp leading spacer, so the first badge sits 10dp
                        // from the label (6dp plus 4dp).
                        forecast.loadPeaks.forEach { week ->
                            Spacer(modifier = Modifier.width(4.dp))
                            DsBadge(text = "第 $week 周", kind = DsBadgeKind.Warning)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ForecastCurveSection(forecast: StudyForecast) {
    ReportSectionHeader(title = "每周学时曲线", subtitle = "实线是已发生，虚线是预测")
    Spacer(modifier = Modifier.height(10.dp))
    ReportSectionCard {
        // Each forecast point keeps its projected flag, so the chart receives enough to separate
        // actual weeks from extrapolated ones, matching the legend below.
        val points = forecast.points.map { point ->
            ReportLinePoint(
                label = point.week.toString(),
                value = point.displayMinutes,
                projected = point.projected,
            )
        }
        ReportLineChart(points = points)
        Spacer(modifier = Modifier.height(8.dp))
        ReportLegendRow(
            items = listOf(
                ReportLegendItem("已发生", "实线", DsColor.primary),
                ReportLegendItem("预测", "虚线", DsColor.tertiary),
            ),
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Tells the user the extrapolation basis: the average weekly minutes over observedWeeks,
        // the same figures used in the overview tile.
        DsText(
            text = "预测按 ${forecast.observedWeeks} 个有效教学周的周均 ${StatsTime.formatMinutesCompact(forecast.averageWeeklyMinutes)} 外推，不把调休与停课算成额外课时。",
            style = DsType.helper,
            maxLines = 3,
        )
    }
}

/**
 * Course load list. An empty course list shows a hint about missing week and period data instead
 * of the card, badge count and note.
 */
@Composable
private fun ForecastCourseSection(forecast: StudyForecast) {
    ReportSectionHeader(
        title = "课程负荷预测",
        subtitle = "按负荷分排序，重课排在前面",
        badge = "重课 ${forecast.heavyCourseCount} 门",
    )
    Spacer(modifier = Modifier.height(10.dp))
    if (forecast.courses.isEmpty()) {
        ReportSectionCard {
            ReportEmptyState(
                title = "暂无负荷数据",
                subtitle = "本学期课程还没有法定时段可以换算，请检查每门课的第几周和第几节。",
            )
        }
    } else {
        ReportSectionCard {
            // Only the first 10 courses are listed; the rest are summarised below.
            forecast.courses.take(10).forEachIndexed { index, course ->
                if (index > 0) DsDivider(inset = 0.dp)
                // A divider goes before every row except the first, so dividers only separate
                // rows.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        DsText(
                            text = course.courseName,
                            style = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
                            maxLines = 1,
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        DsText(text = course.note, style = DsType.helper, maxLines = 2)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    DsBadge(
                        text = course.risk.label,
                        kind = when (course.risk) {
                            RiskLevel.HIGH -> DsBadgeKind.Error
                            RiskLevel.MEDIUM -> DsBadgeKind.Warning
                            RiskLevel.LOW -> DsBadgeKind.Success
                        },
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    DsText(
                        text = course.loadScore.toString(),
                        style = DsType.badge.copy(color = DsColor.textBody, fontWeight = FontWeight.W700),
                        maxLines = 1,
                    )
                }
            }
            // Footer appears only when rows were cut off, e.g. 13 courses show 10 rows and "共 13
            // 门".
            if (forecast.courses.size > 10) {
                Spacer(modifier = Modifier.height(8.dp))
                DsText(
                    text = "仅展示前 10 门，共 ${forecast.courses.size} 门",
                    style = DsType.badge.copy(color = DsColor.textHelper),
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        ReportNoteCard(
            title = "负荷分口径",
            body = "负荷分 = 每周学时 + 连排加成 + 往返加成，与「学习统计」里的课程负荷排行同一把尺子，所以两页的数字可以直接对照。",
        )
    }
}

/**
 * Fail-risk alerts, one card per entry in failRisks in list order. The header badge shows the
 * count and is hidden when the list is empty.
 */
@Composable
private fun ForecastRiskSection(forecast: StudyForecast) {
    ReportSectionHeader(
        title = "风险提示",
        subtitle = "成绩离及格线的距离 + 出勤情况",
        badge = forecast.failRisks.takeIf { it.isNotEmpty() }?.let { "${it.size} 门" },
    )
    Spacer(modifier = Modifier.height(10.dp))
    if (forecast.failRisks.isEmpty()) {
        ReportSectionCard {
            ReportEmptyState(
                title = "暂未发现风险",
                subtitle = "没有科目离及格线过近，也没有出勤明显不足。继续保持，期末再查一次。",
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            forecast.failRisks.forEach { risk ->
                ReportAlertCard(
                    level = when (risk.level) {
                        RiskLevel.HIGH -> ReportAlertLevel.CRITICAL
                        RiskLevel.MEDIUM -> ReportAlertLevel.WARNING
                        RiskLevel.LOW -> ReportAlertLevel.INFO
                    },
                    title = "《${risk.courseName}》",
                    message = buildString {
                        // The message is assembled from optional parts. Each later part adds a " ·
                        // " separator only if text already exists, so no separator leads the
                        // string.
                        risk.score?.let { append("当前 ${StatsTime.formatDecimal(it, 1)} 分") }
                        risk.attendanceRate?.let {
                            if (isNotEmpty()) append(" · ")
                            // The rate is formatted by StatsTime.percent against a whole of 1.0.
                            append("出勤率 ${StatsTime.percent(it, 1.0)}")
                        }
                        // Credits of zero or less are left out entirely.
                        if (risk.credits > 0) {
                            if (isNotEmpty()) append(" · ")
                            append("${StatsTime.formatDecimal(risk.credits, 1)} 学分")
                        }
                        // The full stop closes the facts only when at least one was written. For
                        // example, score 58.5 with 3.0 credits and no attendance gives "当前 58.5 分
                        // · 3.0 学分。" followed by the reasons. With no facts at all, the message is
                        // just the reasons joined by "；".
                        if (isNotEmpty()) append("。")
                        append(risk.reasons.joinToString("；"))
                    },
                    suggestion = risk.suggestion,
                    badge = risk.level.label,
                )
            }
        }
    }
}

/**
 * Builds the export used by the screen's export action, with a two-line summary and two sheets,
 * forecast and course. The date comes from LocalDate.now() in the system default zone, so the same
 * forecast exported on different days carries different dates.
 */
fun forecastExport(forecast: StudyForecast): ReportExport {
    return ExportModel.export(
        title = "期末预测",
        prefix = "期末预测",
        date = StatsTime.isoDate(LocalDate.now()),
        summary = listOf(
            "第 ${forecast.currentWeek}/${forecast.totalWeeks} 周",
            "预计整学期 ${StatsTime.formatMinutesCompact(forecast.projectedTotalMinutes)}",
        ),
        sheets = listOf(
            ExportModel.forecastSheet(forecast),
            ExportModel.forecastCourseSheet(forecast),
        ),
    )
}
