/*
 * Renders the heatmap report page: HeatmapScreen picks loading, error, empty or ready content from
 * ReportScreenState, and when ready stacks three sections built from one HeatmapModel: a minutes
 * grid, per-weekday totals and recommended free slots. The share and export buttons appear only
 * when both their callback and a model exist. Share hands over text from ReportFormatter.heatmap,
 * and export hands over a ReportExport built by heatmapExport.
 */
package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.report.ExportModel
import com.cyrovio.schedule.core.domain.report.HeatmapModel
import com.cyrovio.schedule.core.domain.report.ReportExport
import com.cyrovio.schedule.core.domain.report.ReportFormatter
import java.time.LocalDate

@Composable
fun HeatmapScreen(
  state: ReportScreenState,
  model: HeatmapModel?,
  onBack: () -> Unit,
  onShare: ((String) -> Unit)? = null,
  onExport: ((ReportExport) -> Unit)? = null,
  onRetry: () -> Unit = {},
) {
  ReportPage(
    title = "时间热力图",
    subtitle = "课程密度与空闲时段",
    onBack = onBack,
    badge = model?.busiestWeekday?.let { "最忙 " + StatsTime.weekdayLabel(it) },
    actions = {
      if (onShare != null && model != null) {
        // remember keyed on onShare and model keeps the same lambda across recompositions until
        // either key changes, so ReportTopAction gets a stable click handler.
        val shareClick = remember(onShare, model) {
          { onShare.invoke(ReportFormatter.heatmap(model)) }
        }
        ReportTopAction("分享", onClick = shareClick)
      }
      if (onExport != null && model != null) {
        // The spacer is drawn whenever the export button is, even when no share button comes
        // before it.
        Spacer(Modifier.width(6.dp))
        val exportClick = remember(onExport, model) {
          { onExport.invoke(heatmapExport(model)) }
        }
        ReportTopAction("导出", onClick = exportClick)
      }
    },
  ) {
    when (state) {
      ReportScreenState.LOADING -> ReportLoadingState("正在绘制热力图…")
      ReportScreenState.ERROR -> ReportSectionCard {
        ReportErrorState(
          title = "热力图生成失败",
          message = "读取作息与课表时出错了，重试一次看看。",
          onAction = onRetry,
        )
      }
      ReportScreenState.EMPTY -> ReportSectionCard {
        OnboardingEmptyState()
      }
      ReportScreenState.READY -> {
        // In READY with a null model, return@ReportPage leaves the content lambda before any
        // section is drawn, so the page body stays blank.
        val result = model ?: return@ReportPage
        HeatGridSection(result)
        Spacer(Modifier.height(reportSectionGap))
        HeatDaySection(result)
        Spacer(Modifier.height(reportSectionGap))
        HeatFreeSection(result)
      }
    }
  }
}

@Composable
private fun HeatGridSection(model: HeatmapModel) {
  ReportSectionHeader(
    title = "课程密度",
    subtitle = "格子里的数字是平均每周分钟",
    trailing = "峰值 ${model.grid.maxMinutes} 分钟",
  )
  Spacer(Modifier.height(10.dp))
  ReportSectionCard {
    ReportHeatGrid(model.grid)
    Spacer(Modifier.height(8.dp))
    DsText(
      "深色代表这门课占的时长更集中；空白格是整学期都没排课的节次。",
      style = DsType.helper,
      maxLines = 3,
    )
  }
}

@Composable
private fun HeatDaySection(model: HeatmapModel) {
  ReportSectionHeader(title = "每天的负担", subtitle = "学期累计学时")
  Spacer(Modifier.height(10.dp))
  ReportSectionCard {
    ReportBarChart(
      items = model.dayTotals.map {
        ReportBarItem(
          label = StatsTime.weekdayLabel(it.weekday),
          value = it.minutes,
          valueText = StatsTime.formatDecimal(it.minutes / 60.0, 1),
          highlight = it.weekday == model.busiestWeekday,
        )
      },
    )
    Spacer(Modifier.height(10.dp))
    // Zero-minute days are dropped before indexing, so i counts only the kept rows and dividers
    // fall between rows, never above the first.
    model.dayTotals.filter { it.minutes > 0 }.forEachIndexed { i, day ->
      if (i > 0) DsDivider(inset = 0.dp)
      ReportKeyValueRow(
        label = StatsTime.weekdayLabel(day.weekday),
        value = "${day.classCount} 个课块 · ${StatsTime.formatMinutesCompact(day.minutes)}",
        valueColor = DsColor.textBody,
      )
    }
  }
}

@Composable
private fun HeatFreeSection(model: HeatmapModel) {
  ReportSectionHeader(
    title = "推荐空闲",
    subtitle = "按推荐分排序（越长、越靠后越优先）",
    trailing = if (model.freeSlots.isEmpty()) null else "${model.freeSlots.size} 段",
  )
  Spacer(Modifier.height(10.dp))
  if (model.freeSlots.isEmpty()) {
    ReportSectionCard {
      ReportEmptyState(
        title = "暂时没有明显空闲",
        message = "每天都排得比较满。可以换个本周课表或放宽节次上限。",
      )
    }
    // Returning here keeps both the alert list and the note card off the screen when there are no
    // slots.
    return
  }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Slots are shown in list order and nothing is sorted here, so the order the subtitle
    // describes must already be in the model.
    model.freeSlots.forEach { slot ->
      ReportAlertCard(
        level = ReportAlertLevel.INFO,
        title = StatsTime.weekdayLabel(slot.weekday) + " " + slot.sectionText,
        message = StatsTime.formatMinutesCompact(slot.minutes) + " 空闲 · " + slot.reason,
        badge = "${slot.score} 分",
      )
    }
  }
  Spacer(Modifier.height(10.dp))
  ReportNoteCard(
    title = "推荐口径",
    body = "只把「整个学期都没被占过」的连续节次算作空闲，宁可保守也不推荐可能被单周课程占用的时段；推荐分会优先给下午与晚上的整块时间。",
  )
}

fun heatmapExport(model: HeatmapModel): ReportExport {
  // LocalDate.now() reads the system clock in the default time zone, so the export carries the
  // device's local date at the moment it is built.
  val date = LocalDate.now()
  // The busiest-day summary line falls back to "-" when busiestWeekday is null.
  return ExportModel.export(
    title = "时间热力图",
    prefix = "时间热力图",
    date = StatsTime.isoDate(date),
    summary = listOf(
      "总学时 ${StatsTime.formatMinutesCompact(model.totalMinutes)}",
      "最忙 ${model.busiestWeekday?.let { StatsTime.weekdayLabel(it) } ?: "-"}",
    ),
    sheets = listOf(ExportModel.heatmapSheet(model)),
  )
}
