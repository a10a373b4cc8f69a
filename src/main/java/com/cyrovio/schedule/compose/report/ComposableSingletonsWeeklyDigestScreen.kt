package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * INTERNAL — do not use. Contains the default singleton instances for
 * lambda expressions as function-type parameters or default arguments of
 * `@Composable` functions, or property delegates, to be used in
 * [WeeklyDigestScreen].
 */
public object `ComposableSingletons$WeeklyDigestScreenKt` {
  /**
   * Empty state for the whole week; the text suggests another teaching week or adding courses.
   */
  internal val `lambda$_1611979053`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Courses,
      "这一周没有课程",
      "本周没有排课，也就没有可统计的数据。换个教学周看看，或先去添加课程。",
    )
  }

  /**
   * An INFO card rather than an empty state: this week has data, but last week has nothing to
   * compare.
   */
  internal val `lambda$_510719134`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.INFO,
      "还没有可比的上周数据",
      "等上一周也有课之后，这里会显示课节、学时的增减与趋势方向。",
    )
  }

  /**
   * The share breakdown needs at least one class this week.
   */
  internal val `lambda$_1709067712`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.INFO,
      "本周没有课",
      "课程占比需要至少一节课才能统计。",
    )
  }

  internal val `lambda$_1409359741`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.SUCCESS,
      "本周一切正常",
      "课时、出勤与成绩都没有触发异常规则，不需要特别处理。",
    )
  }

  /**
   * Uses INFO rather than SUCCESS even though everything is normal; it only says the to-do list is
   * empty.
   */
  internal val `lambda$1421825048`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.INFO,
      "没有待办",
      "本周的课时与状态都正常，不需要额外安排。",
    )
  }
}
