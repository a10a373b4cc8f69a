/*
 * Renders the weekly digest report page. WeeklyDigestScreen picks the body from ReportScreenState,
 * and in the ready state it stacks five private sections that each read part of WeeklyDigest:
 * headline metrics, week-over-week comparison, course shares, alerts and actions. Each section
 * draws its header first, then either an empty-state card followed by an early return or its
 * content. The share and export buttons appear only when both their callback and the digest are
 * non-null; they pass text from ReportFormatter.weeklyDigest or a ReportExport built by
 * digestExport. toLevel maps digest severity onto the alert level that ReportAlertCard takes.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import com.cyrovio.schedule.core.domain.report.DigestSeverity
import com.cyrovio.schedule.core.domain.report.DigestTrend
import com.cyrovio.schedule.core.domain.report.ExportModel
import com.cyrovio.schedule.core.domain.report.ReportExport
import com.cyrovio.schedule.core.domain.report.ReportFormatter
import com.cyrovio.schedule.core.domain.report.WeeklyDigest
import java.time.LocalDate

/**
 * 每周小结页。
 *
 * 五个区块依次为：概览指标、与上一周对比、课程占比、需要留意、建议动作。
 */
@Composable
fun WeeklyDigestScreen(
    state: ReportScreenState,
    digest: WeeklyDigest?,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)? = null,
    onExport: ((ReportExport) -> Unit)? = null,
    onRetry: () -> Unit = {},
    onActionClick: ((ReportActionItem) -> Unit)? = null,
) {
    // The subtitle uses rangeStart only when it is non-blank and otherwise a generic line; the
    // badge is null, so not shown, while digest is null.
    ReportPage(
        title = "每周小结",
        subtitle = digest?.rangeStart?.takeIf { it.isNotBlank() }?.let { "$it 那一周" } ?: "本周数据与建议",
        onBack = onBack,
        badge = digest?.let { "第 ${it.week} 周" },
        topAction = {
            if (onShare != null && digest != null) {
                // The share text is formatted inside the click lambda, so it is built only on tap,
                // not on every recomposition.
                ReportTopAction("分享", onClick = { onShare(ReportFormatter.weeklyDigest(digest)) })
            }
            if (onExport != null && digest != null) {
                Spacer(Modifier.width(6.dp))
                // The 6 dp gap is emitted together with the export button, so it precedes export
                // whether or not share is present.
                ReportTopAction("导出", onClick = { onExport(digestExport(digest)) })
            }
        },
    ) {
        when (state) {
            ReportScreenState.LOADING -> ReportLoadingState(message = "正在统计这一周…")
            ReportScreenState.ERROR -> ReportSectionCard {
                ReportErrorState(
                    title = "周小结生成失败",
                    message = "读取本周课表时出错了，重试一次看看。",
                    onRetry = onRetry,
                )
            }
            ReportScreenState.EMPTY -> ReportSectionCard {
                ReportEmptyState(
                    title = "本周没有课程",
                    message = "这一周还没有安排课程，有课之后这里会自动生成小结。",
                )
            }
            // READY with a null digest renders nothing in the page body; the section order below
            // matches the five blocks in the doc comment.
            ReportScreenState.READY -> if (digest != null) {
                DigestHeadlineSection(digest)
                Spacer(Modifier.height(reportSectionGap))
                DigestTrendSection(digest)
                Spacer(Modifier.height(reportSectionGap))
                DigestCourseSection(digest)
                Spacer(Modifier.height(reportSectionGap))
                DigestAlertSection(digest)
                Spacer(Modifier.height(reportSectionGap))
                DigestActionSection(digest, onActionClick = onActionClick)
            }
        }
    }
}

// ------------------------------------------------------------------
// 一、本周概览 —— 一句话总结 + 核心指标
// ------------------------------------------------------------------

@Composable
private fun DigestHeadlineSection(digest: WeeklyDigest) {
    // The caption falls back to the week number when rangeStart is blank; the tag only appears
    // when criticalCount is positive, e.g. 2 gives "2 条要紧".
    ReportSectionHeader(
        title = "本周概览",
        caption = if (digest.rangeStart.isNotBlank()) "${digest.rangeStart} 至 ${digest.rangeEnd}" else "第 ${digest.week} 周",
        tag = digest.criticalCount.takeIf { it > 0 }?.let { "${it} 条要紧" },
    )
    Spacer(Modifier.height(10.dp))
    ReportSectionCard {
        DsText(text = digest.headline, style = DsType.title, maxLines = 3)
        Spacer(Modifier.height(10.dp))
        // Only the first three metrics become tiles, and the tile accent follows the trend: UP is
        // secondary, DOWN is warning, FLAT is primary.
        ReportMetricRow(
            metrics = digest.metrics.take(3).map { metric ->
                ReportMetricTileData(
                    label = metric.label,
                    value = metric.value,
                    unit = metric.unit,
                    caption = metric.hint,
                    accent = when (metric.trend) {
                        DigestTrend.UP -> DsColor.secondary
                        DigestTrend.DOWN -> DsColor.warning
                        DigestTrend.FLAT -> DsColor.primary
                    },
                )
            },
        )
        // With five metrics, three go to tiles and the remaining two become key-value rows via
        // drop(3); value and unit are joined with no space.
        if (digest.metrics.size > 3) {
            Spacer(Modifier.height(10.dp))
            // 其余指标以键值行列出
            digest.metrics.drop(3).forEach { metric ->
                ReportKeyValueRow(
                    label = metric.label,
                    value = "${metric.value}${metric.unit}",
                    valueColor = DsColor.textBody,
                )
            }
        }
    }
}

// ------------------------------------------------------------------
// 二、与上周对比
// ------------------------------------------------------------------

@Composable
private fun DigestTrendSection(digest: WeeklyDigest) {
    ReportSectionHeader(
        title = "与上周对比",
        caption = if (digest.comparedWithPrevious) "同一口径的两周数据" else "上一周没有数据，暂不对比",
    )
    Spacer(Modifier.height(10.dp))
    // The early return keeps the comparison rows from rendering when the previous week had no
    // data.
    if (!digest.comparedWithPrevious) {
        ReportSectionCard {
            ReportEmptyState(message = "补齐上一周的课程数据后，这里会显示周间变化。")
        }
        return
    }
    // Only metrics carrying a previousValue are compared, so if comparedWithPrevious is true but
    // none have one, the card is drawn empty.
    val comparable = digest.metrics.filter { it.previousValue != null }
    ReportSectionCard {
        // Dividers go between rows only, never above the first.
        comparable.forEachIndexed { index, metric ->
            if (index > 0) DsDivider(inset = 0.dp)
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DsText(
                    text = metric.label,
                    style = DsType.body.copy(color = DsColor.textTitle),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // previousValue is non-null after the filter, but the filter gives no smart cast,
                // so the elvis is needed to satisfy the type.
                DsText(text = metric.previousValue ?: "", style = DsType.helper, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                DsText(text = "→", style = DsType.helper, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                DsText(
                    text = "${metric.value}${metric.unit}",
                    style = DsType.badge.copy(color = DsColor.textTitle, fontWeight = FontWeight.W700),
                    maxLines = 1,
                )
                // Read into a local so the null check smart-casts; the delta badge and trend label
                // are skipped entirely when there is no deltaText.
                val deltaText = metric.deltaText
                if (deltaText != null) {
                    Spacer(Modifier.width(8.dp))
                    // FLAT uses the helper color here and a Neutral badge below, while UP and DOWN
                    // share the Info badge and differ only by label color.
                    val changeAccent = when (metric.trend) {
                        DigestTrend.UP -> DsColor.secondary
                        DigestTrend.DOWN -> DsColor.warning
                        DigestTrend.FLAT -> DsColor.textHelper
                    }
                    DsBadge(
                        text = deltaText,
                        kind = if (metric.trend == DigestTrend.FLAT) DsBadgeKind.Neutral else DsBadgeKind.Info,
                    )
                    Spacer(Modifier.width(4.dp))
                    DsText(
                        text = metric.trend.label,
                        style = DsType.badge.copy(color = changeAccent),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// ------------------------------------------------------------------
// 三、课程占比
// ------------------------------------------------------------------

@Composable
private fun DigestCourseSection(digest: WeeklyDigest) {
    // The course count tag is always shown, including "0 门" for an empty list.
    ReportSectionHeader(
        title = "本周课程",
        caption = "按学时占比排序",
        tag = "${digest.courseShares.size} 门",
    )
    Spacer(Modifier.height(10.dp))
    if (digest.courseShares.isEmpty()) {
        ReportSectionCard {
            ReportEmptyState(message = "本周没有课程，无法统计占比。")
        }
        return
    }
    // Bar labels keep the first four characters of the name; bar length uses raw minutes, while
    // the text shows hours at one decimal, e.g. 135 minutes gives formatDecimal(2.25, 1), with
    // 60.0 keeping the fraction.
    val bars = digest.courseShares.map { share ->
        ReportBarItem(
            label = share.courseName.take(4),
            value = share.minutes,
            valueText = StatsTime.formatDecimal(share.minutes / 60.0, 1),
        )
    }
    ReportSectionCard {
        ReportBarChart(items = bars)
        Spacer(Modifier.height(10.dp))
        // 键值列表补全课程全名、课节、学时与占比
        digest.courseShares.forEachIndexed { index, share ->
            if (index > 0) DsDivider(inset = 0.dp)
            ReportKeyValueRow(
                label = share.courseName,
                value = "${share.classCount} 节 · ${StatsTime.formatMinutesCompact(share.minutes)} · ${share.shareText}",
                valueColor = DsColor.textBody,
            )
        }
    }
}

// ------------------------------------------------------------------
// 四、需要留意
// ------------------------------------------------------------------

@Composable
private fun DigestAlertSection(digest: WeeklyDigest) {
    // The tag is omitted rather than showing zero when there are no alerts.
    ReportSectionHeader(
        title = "需要留意",
        caption = "按严重程度排序，每条都带处置建议",
        tag = digest.alerts.takeIf { it.isNotEmpty() }?.let { "${it.size} 条" },
    )
    Spacer(Modifier.height(10.dp))
    if (digest.alerts.isEmpty()) {
        ReportSectionCard {
            ReportEmptyState(
                message = "本周没有需要留意的事——节奏很稳。",
            )
        }
        return
    }
    // Alerts render in the order digest.alerts already holds; no sorting happens here despite the
    // caption.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        digest.alerts.forEach { alert ->
            ReportAlertCard(
                level = alert.severity.toLevel(),
                title = alert.title,
                detail = alert.detail,
                suggestion = alert.suggestion,
                tag = alert.severity.label,
            )
        }
    }
}

// ------------------------------------------------------------------
// 五、建议动作
// ------------------------------------------------------------------

@Composable
private fun DigestActionSection(
    digest: WeeklyDigest,
    onActionClick: ((ReportActionItem) -> Unit)?,
) {
    ReportSectionHeader(
        title = "建议动作",
        caption = "按优先级排序，点一下可以跳到对应页面",
        tag = digest.actions.takeIf { it.isNotEmpty() }?.let { "${it.size} 项" },
    )
    Spacer(Modifier.height(10.dp))
    if (digest.actions.isEmpty()) {
        ReportSectionCard {
            ReportEmptyState(
                message = "暂无建议动作。",
            )
        }
        return
    }
    // Each domain action is copied into a ReportActionItem, and that copy is what onActionClick
    // receives; a null callback is passed straight through to ReportActionList.
    ReportActionList(
        actions = digest.actions.map {
            ReportActionItem(title = it.title, detail = it.detail, tag = it.tag, priority = it.priority)
        },
        onActionClick = onActionClick,
    )
}

// ------------------------------------------------------------------
// 映射与导出
// ------------------------------------------------------------------

fun DigestSeverity.toLevel(): ReportAlertLevel = when (this) {
    DigestSeverity.INFO -> ReportAlertLevel.INFO
    DigestSeverity.WARNING -> ReportAlertLevel.WARNING
    DigestSeverity.CRITICAL -> ReportAlertLevel.CRITICAL
}

/**
 * The export date is rangeEnd, or today's ISO date when rangeEnd is blank; the summary holds three
 * lines (week, class count, compact minutes), and the file carries a digest sheet and a course
 * sheet.
 */
fun digestExport(digest: WeeklyDigest): ReportExport =
    ExportModel.export(
        title = "第 ${digest.week} 周学习小结",
        prefix = "第${digest.week}周小结",
        date = digest.rangeEnd.ifBlank { StatsTime.isoDate(LocalDate.now()) },
        summary = listOf(
            "第 ${digest.week} 周",
            "课节 ${digest.totalClassCount}",
            "学时 ${StatsTime.formatMinutesCompact(digest.totalMinutes)}",
        ),
        sheets = listOf(
            ExportModel.weeklyDigestSheet(digest),
            ExportModel.weeklyDigestCourseSheet(digest),
        ),
    )
