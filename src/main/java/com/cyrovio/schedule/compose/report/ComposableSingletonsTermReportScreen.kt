package com.cyrovio.schedule.compose.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * INTERNAL — do not use. Contains the default singleton instances for
 * lambda expressions as function-type parameters or default arguments of
 * `@Composable` functions, or property delegates, to be used in
 * [TermReportScreen].
 */
public object `ComposableSingletons$TermReportScreenKt` {
  /**
   * The whole term has no courses, grades or attendance records.
   */
  internal val `lambda$760899109`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Courses,
      "这个学期还没有数据",
      "添加课程、导入成绩或出勤记录后，学期报告会自动生成。",
    )
  }

  /**
   * Grades kind: without imported grades there is no distribution, mean, median or pass rate.
   */
  internal val `lambda$_1728536742`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Grades,
      "还没有成绩数据",
      "导入成绩后，这里会显示分数段分布、均分、中位数与及格率。",
    )
  }

  /**
   * Courses exist, but no hours can be counted; the text points to the timetable or to invalid
   * periods.
   */
  internal val `lambda$_1243210178`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Courses,
      "还没有可统计的学时",
      "检查作息时间是否已设置，或课程节次是否有效后再试。",
    )
  }

  /**
   * No GPA, weekly-hours or attendance target is set, so there is no gap to show.
   */
  internal val `lambda$_1586674644`: @Composable() (ColumnScope.() -> Unit) = {
    ReportEmptyState(
      ReportEmptyKind.Grades,
      "还没有可对比的目标",
      "设置目标绩点、每周学时或出勤率目标后，这里会显示还差多少。",
    )
  }
}
