package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * INTERNAL — do not use. Contains the default singleton instances for
 * lambda expressions as function-type parameters or default arguments of
 * `@Composable` functions, or property delegates, to be used in
 * [ReportHomeScreen].
 */
public object `ComposableSingletons$ReportHomeScreenKt` {
  /**
   * Setup state: the text sends the user to set the term start date and week count before adding
   * courses.
   */
  internal val `lambda$_1379759477`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Courses,
      "还没有可以统计的课程",
      "先在「设置 → 学期设置」里填写开学日期与总周数，再导入或添加课程，报告就会自动生成。",
    )
  }

  /**
   * The term is configured but has no course data yet.
   */
  internal val `lambda$_1119582432`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Courses,
      "这学期还没有课程数据",
      "导入或添加课程后，这里会显示每周学时、学期进度与各报告入口的摘要。",
    )
  }

  /**
   * SUCCESS card for a week where hours, attendance and grades all sit in normal ranges.
   */
  internal val `lambda$660462747`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.SUCCESS,
      "本周没有需要处理的事",
      "课时、出勤与成绩都在正常区间，保持现在的节奏即可。",
    )
  }
}
