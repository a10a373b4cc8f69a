package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * INTERNAL — do not use. Contains the default singleton instances for
 * lambda expressions as function-type parameters or default arguments of
 * `@Composable` functions, or property delegates, to be used in
 * [ComparisonScreen].
 */
public object `ComposableSingletons$ComparisonScreenKt` {
  /**
   * Empty state when there is no pair of terms to compare; the text asks for a current term with
   * data plus a second term.
   */
  internal val `lambda$_2113301104`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Comparison,
      "没有可以对比的学期",
      "需要一个有数据的当前学期和一个对比学期。补齐另一个学期的课程后，这里会给出逐项差异与归因。",
    )
  }

  /**
   * Differs from the case above: terms exist, but neither has course data, so no metric can be
   * computed.
   */
  internal val `lambda$1351605522`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Comparison,
      "没有可比的指标",
      "两个学期都没有课程数据时，指标无法计算。",
    )
  }

  /**
   * SUCCESS level is used only for "nothing changed at all". A flat total with small per-course
   * noise gets the INFO card below.
   */
  internal val `lambda$_292959993`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.SUCCESS,
      "课程结构完全一致",
      "两个学期的课程与学时都没有变化。",
    )
  }

  internal val `lambda$1155442865`: @Composable() (ColumnScope.() -> Unit) = {
    ReportAlertCard(
      ReportAlertLevel.INFO,
      "没有明显的变化来源",
      "总学时基本持平，逐门课的变化都在噪音范围内。",
    )
  }
}
