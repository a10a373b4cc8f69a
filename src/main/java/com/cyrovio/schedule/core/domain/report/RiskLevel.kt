/*
 * Three risk levels, each carrying its short Chinese display label.
 */
package com.cyrovio.schedule.core.domain.report

/** 风险等级及其显示标签。 */
enum class RiskLevel(val label: String) {
  LOW("低"),
  MEDIUM("中"),
  HIGH("高"),
}
