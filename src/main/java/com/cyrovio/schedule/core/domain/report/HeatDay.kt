/*
 * Immutable per-weekday totals of minutes and class count, with no logic.
 */
package com.cyrovio.schedule.core.domain.report

data class HeatDay(
    val weekday: Int,
    val minutes: Int,
    val classCount: Int,
)
