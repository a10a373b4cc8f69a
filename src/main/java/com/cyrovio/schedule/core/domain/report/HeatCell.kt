/*
 * Immutable value for one cell, keyed by weekday and section, holding minutes, average, count and
 * level.
 */
package com.cyrovio.schedule.core.domain.report

data class HeatCell(
    val weekday: Int,
    val section: Int,
    val minutes: Int,
    val avgMinutes: Int,
    val classCount: Int,
    val level: Int,
)
