package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * INTERNAL — do not use. Contains the default singleton instances for
 * lambda expressions as function-type parameters or default arguments of
 * `@Composable` functions, or property delegates, to be used in
 * [ForecastScreen].
 */
public object `ComposableSingletons$ForecastScreenKt` {
  /**
   * Neither courses nor grades exist, so there is nothing to extrapolate term hours or GPA from.
   */
  internal val `lambda$_2117871503`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Forecast,
      "还没有可预测的数据",
      "课程与成绩都还没有时，外推没有依据。补上课程与成绩后，这里会给出整学期学时与绩点预测。",
    )
  }

  /**
   * Narrower case: other data may exist, but this term has no scheduled courses.
   */
  internal val `lambda$_32858718`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Forecast,
      "没有课程可预测",
      "本学期没有排课的课程时，这里是空的。",
    )
  }

  /**
   * SUCCESS means no graded course is outside the safe zone and attendance is not below the
   * threshold.
   */
  internal val `lambda$1710307222`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.SUCCESS,
      "没有触发风险",
      "已出分课程都在安全区，出勤也没有低于阈值。",
    )
  }
}
