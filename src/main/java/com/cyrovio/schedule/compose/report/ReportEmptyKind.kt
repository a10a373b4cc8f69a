package com.cyrovio.schedule.compose.report

/** Kinds of empty state shown in the report. */
enum class ReportEmptyKind { Courses, Grades, Attendance, Comparison, Forecast, Heatmap }
