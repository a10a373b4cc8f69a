/*
 * Holds one report metric compared across two periods: both raw values, their delta, ready-made
 * display texts and a direction.
 */
package com.cyrovio.schedule.core.domain.report

data class ComparisonMetric(
    val key: String,
    val label: String,
    val unit: String,
    val currentValue: Double,
    val previousValue: Double,
    val delta: Double,
    val currentText: String,
    val previousText: String,
    val deltaText: String,
    val direction: ComparisonDirection,
    val preferred: Int,
)
