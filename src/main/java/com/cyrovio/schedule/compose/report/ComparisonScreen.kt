/*
 * Renders a report comparing two school terms from a TermComparison, picking its body by
 * ReportScreenState. The top bar adds share and export buttons. Share sends text from
 * ReportFormatter.comparison; export sends a ReportExport built by comparisonExport. In READY
 * state four sections stack in a fixed order, separated by reportSectionGap spacers: overview
 * tiles, metric deltas, changed courses and attributions. Each section reads only the comparison
 * passed down. A section with no data still draws its header, then shows an empty-state card and
 * returns early. comparisonExport holds no Compose state, so it can be called outside composition.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.report.ComparisonDirection
import com.cyrovio.schedule.core.domain.report.ComparisonMetric
import com.cyrovio.schedule.core.domain.report.CourseDeltaStatus
import com.cyrovio.schedule.core.domain.report.ExportModel
import com.cyrovio.schedule.core.domain.report.ReportExport
import com.cyrovio.schedule.core.domain.report.ReportFormatter
import com.cyrovio.schedule.core.domain.report.TermComparison

import java.time.LocalDate

/**
 * 学期对比报告。
 *
 * 基于 [TermComparison]：
 * 对比概览 + 指标表（变化值）+ 课程变化列表 + 变化归因。
 */
@Composable
fun ComparisonScreen(
    state: ReportScreenState,
    comparison: TermComparison?,
    onBack: () -> Unit,
    onShare: ((String) -> Unit)? = null,
    onExport: ((ReportExport) -> Unit)? = null,
    onRetry: () -> Unit = {},
) {
    // The share and export buttons appear only when both their callback and comparison are
    // non-null. While comparison is null, the subtitle falls back to fixed text and no badge is
    // shown.
    ReportPage(
        title = "学期对比",
        subtitle = comparison?.pairText ?: "与另一个学期比",
        onBack = onBack,
        badge = comparison?.relation?.label,
        action = {
            if (onShare != null && comparison != null) {
                // The share text is formatted when the button is tapped, not during composition,
                // so recomposition does no formatting work.
                ReportTopAction("分享") { onShare(ReportFormatter.comparison(comparison)) }
            }
            if (onExport != null && comparison != null) {
                // This gap is emitted together with the export button. If share is hidden, the
                // lone export button still gets a 6dp gap in front of it.
                Spacer(Modifier.width(6.dp))
                // The export model is rebuilt on every tap, and each build reads the current date
                // again.
                ReportTopAction("导出") { onExport(comparisonExport(comparison)) }
            }
        },
    ) {
        when (state) {
            ReportScreenState.LOADING -> ReportLoadingState("正在比对两个学期…")
            ReportScreenState.ERROR -> ReportSectionCard {
                ReportErrorState(
                    title = "对比生成失败",
                    desc = "读取两个学期的数据时出错了，重试一次看看。",
                    onRetry = onRetry,
                )
            }
            ReportScreenState.EMPTY -> ReportSectionCard {
                ReportEmptyState("选择两个学期就能开始比对", "比对数据会分别按所选口径排序生成。")
            }
            // A READY state with a null comparison draws an empty body: let skips the block, and
            // the null result is ignored.
            ReportScreenState.READY -> comparison?.let { cmp ->
                ComparisonOverviewSection(cmp)
                Spacer(Modifier.height(reportSectionGap))
                ComparisonMetricSection(cmp)
                Spacer(Modifier.height(reportSectionGap))
                ComparisonCourseSection(cmp)
                Spacer(Modifier.height(reportSectionGap))
                ComparisonAttributionSection(cmp)
            }
        }
    }
}

// ---------------- 对比概览 ----------------

@Composable
private fun ComparisonOverviewSection(comparison: TermComparison) {
    ReportSectionHeader(
        title = "对比概览",
        subtitle = comparison.pairText,
        trailing = comparison.relation.label,
    )
    Spacer(Modifier.height(10.dp))
    ReportSectionCard { 
        DsText(comparison.headline, style = DsType.title, maxLines = 3)
        Spacer(Modifier.height(12.dp))
        // The third tile's hint uses courseDeltas.size, which counts every delta, including the
        // UNCHANGED ones that the course section filters out. So the hint can be larger than the
        // tile's value.
        ReportMetricRow(
            listOf(
                ReportMetricTileData(
                    "新增课程", comparison.newCourseCount.toString(), "门",
                    "本学期新开", DsColor.success,
                ),
                ReportMetricTileData(
                    "停开课程", comparison.droppedCourseCount.toString(), "门",
                    "对比学期有", DsColor.warning,
                ),
                ReportMetricTileData(
                    "有变化", comparison.changedCourseCount.toString(), "门",
                    "共 ${comparison.courseDeltas.size} 门", DsColor.primary,
                ),
            ),
        )
    }
}

// ---------------- 指标对比 ----------------

@Composable
private fun ComparisonMetricSection(comparison: TermComparison) {
    ReportSectionHeader(title = "指标对比", subtitle = "同一口径，逐项给差值")
    Spacer(Modifier.height(10.dp))
    // With no metrics, the header above is still drawn, and the function returns before building
    // any card.
    if (comparison.metrics.isEmpty()) {
        ReportSectionCard { ReportEmptyState("暂无可比较的指标", "需要两个学期都有课表与练习记录。") }
        return
    }
    // Only the first metric keyed "minutes" decides whether the chart block shows. The bars below
    // filter every metric with that key, so duplicate keys would each add a bar.
    val minutes = comparison.metrics.firstOrNull { it.key == "minutes" } // 总学时放在最上方
    ReportSectionCard {
        if (minutes != null) {
            ReportSubhead("总学时", comparison.relation.label)
            Spacer(Modifier.height(8.dp))
            // Bar heights use toInt(), which truncates, so a value of 90.7 becomes 90. The labels
            // keep the preformatted texts, so they can differ slightly from the bar.
            ReportGroupedBars(
                current = comparison.metrics
                    .filter { it.key == "minutes" }
                    .map { ReportBarItem("学时", it.currentValue.toInt(), it.currentText) },
                previous = comparison.metrics
                    .filter { it.key == "minutes" }
                    .map { ReportBarItem("学时", it.previousValue.toInt(), it.previousText) },
            )
            Spacer(Modifier.height(12.dp))
            DsDivider(inset = 0.dp)
            Spacer(Modifier.height(8.dp))
        }
        // The minutes metric is listed again here as an ordinary row under the chart. A divider
        // goes before every row except the first.
        comparison.metrics.forEachIndexed { index, metric ->
            if (index > 0) DsDivider(inset = 0.dp)
            ComparisonMetricRow(metric)
        }
    }
}

@Composable
private fun ComparisonMetricRow(metric: ComparisonMetric) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label column all the width left over, which keeps the delta text
        // pushed to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            DsText(metric.label, style = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600), maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(metric.previousText, style = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                Spacer(Modifier.width(6.dp))
                DsText("→", style = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                Spacer(Modifier.width(6.dp))
                DsText(
                    metric.currentText,
                    style = DsType.badge.copy(color = DsColor.textBody, fontWeight = FontWeight.W600),
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // 差值颜色：朝偏好方向变化用 success，反向用 warning
        val deltaColor = when {
            // FLAT is checked first, so a flat metric is always grey whatever its preferred value.
            // A preferred value of 0 means no preferred direction. Otherwise the signs of
            // preferred and delta are compared. Example: preferred -1 and delta -30 gives success.
            // A delta of 0 that is not marked FLAT falls through to warning.
            metric.direction == ComparisonDirection.FLAT -> DsColor.textHelper
            metric.preferred == 0 -> DsColor.textBody
            metric.preferred > 0 && metric.delta > 0 -> DsColor.success
            metric.preferred > 0 && metric.delta < 0 -> DsColor.warning
            metric.preferred < 0 && metric.delta < 0 -> DsColor.success
            else -> DsColor.warning
        }
        DsText(
            metric.deltaText,
            style = DsType.badge.copy(color = deltaColor, fontWeight = FontWeight.W700),
            maxLines = 1,
        )
    }
}

// ---------------- 课程变化 ----------------

@Composable
private fun ComparisonCourseSection(comparison: TermComparison) {
    // Filtering keeps the list's existing order, so the "sorted by change" promise depends on how
    // courseDeltas was already ordered.
    val changed = comparison.courseDeltas
        .filter { it.status != CourseDeltaStatus.UNCHANGED }
    // With no changed courses, the trailing text is null and no count is shown.
    ReportSectionHeader(
        title = "课程变化",
        subtitle = "按变化量排序",
        trailing = changed.takeIf { it.isNotEmpty() }?.let { "${it.size} 门" },
    )
    Spacer(Modifier.height(10.dp))
    if (changed.isEmpty()) {
        ReportSectionCard { ReportEmptyState("两学期课程没有变化", "课程集合与学时都保持原状。") }
        return
    }
    ReportSectionCard {
        // The last two columns are headed with the comparison's own term labels and show minutes
        // in compact form. Only the first 12 changed courses become rows.
        ReportTable(
            headers = listOf("课程", "变化", comparison.previousLabel, comparison.currentLabel),
            rows = changed.take(12).map { delta ->
                listOf(
                    delta.courseName,
                    delta.status.label,
                    StatsTime.formatMinutesCompact(delta.previousMinutes),
                    StatsTime.formatMinutesCompact(delta.currentMinutes),
                )
            },
        )
        // Example: with 15 changed courses, 12 rows are shown and this note reports the total of
        // 15.
        if (changed.size > 12) {
            Spacer(Modifier.height(8.dp))
            DsText(
                "仅展示前 12 门，共 ${changed.size} 门有变化",
                style = DsType.badge.copy(color = DsColor.textHelper),
                maxLines = 1,
            )
        }
    }
}

// ---------------- 变化归因 ----------------

@Composable
private fun ComparisonAttributionSection(comparison: TermComparison) {
    ReportSectionHeader(title = "变化归因", subtitle = "这次变化主要来自哪几门课")
    Spacer(Modifier.height(10.dp))
    // An empty attribution list shows a single empty card instead of the alert column.
    if (comparison.attributions.isEmpty()) {
        ReportSectionCard { ReportEmptyState("暂无可归因的课程变化", "没有课程变化，无需归因。") }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        comparison.attributions.forEach { attribution ->
            ReportAlertCard(
                level = when {
                    // The alert level follows the sign of impactMinutes: a gain is SUCCESS, a loss
                    // is WARNING, and exactly zero is INFO.
                    attribution.impactMinutes > 0 -> ReportAlertLevel.SUCCESS
                    attribution.impactMinutes < 0 -> ReportAlertLevel.WARNING
                    else -> ReportAlertLevel.INFO
                },
                title = attribution.title,
                desc = attribution.detail,
                action = attribution.shareText,
            )
        }
    }
}

// ---------------- export builder ----------------

fun comparisonExport(comparison: TermComparison): ReportExport {
    // The export date is the device's local date at call time, formatted through
    // StatsTime.isoDate.
    val today = LocalDate.now()
    // The summary lines are the term pair followed by the headline. The sheets always come in this
    // order: the metric sheet first, then the course sheet.
    return ExportModel.export(
        title = "学期对比（${comparison.relation.label}）",
        prefix = "学期对比",
        date = StatsTime.isoDate(today),
        summary = listOf(comparison.pairText, comparison.headline),
        sheets = listOf(
            ExportModel.comparisonSheet(comparison),
            ExportModel.comparisonCourseSheet(comparison),
        ),
    )
}
