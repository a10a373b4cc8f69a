package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * INTERNAL — do not use. Contains the default singleton instances for
 * lambda expressions as function-type parameters or default arguments of
 * `@Composable` functions, or property delegates, to be used in
 * [HeatmapScreen].
 */
public object `ComposableSingletons$HeatmapScreenKt` {
  /**
   * With no courses this term, the heatmap would be an empty grid.
   */
  internal val `lambda$1738407326`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Heatmap,
      "还没有可以铺开的课程",
      "本学期没有课程时，热力图是一张空网格。导入课程后这里会显示密度分布。",
    )
  }

  /**
   * Two causes share this state: every slot is taken, or no timetable is set, so slot lengths
   * cannot be computed.
   */
  internal val `lambda$_1747291878`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Heatmap,
      "没有推荐的空闲段",
      "学期内每一段可用时间都被排满了，或者还没设置作息时间（无法计算时长）。",
    )
  }
}
