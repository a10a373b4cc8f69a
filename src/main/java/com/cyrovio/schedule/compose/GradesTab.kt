package com.cyrovio.schedule.compose

/**
 * Ordinals and entries follow declaration order, with Grades first; label holds the display text.
 */
private enum class GradesTab(val label: String) { Grades("成绩查询"), Exams("考试查询") }
