/*
 * Describes one migration step between two integer versions, flagging destructive changes and
 * warnings.
 */
package com.cyrovio.schedule.core.data.sync

import kotlin.math.abs

/**
 * touchedRows keeps only the magnitude, so a rowsDelta of -7 yields 7.
 */
data class MigrationStepReport(
    val stepId: String,
    val from: Int,
    val to: Int,
    val summary: String,
    val destructive: Boolean,
    val rowsDelta: Int,                   // 该步迁移的行数增减
    val warnings: List<String> = emptyList()
) { val touchedRows: Int get() = abs(rowsDelta) }
