/*
 * Holds a migration run's outcome for display; lists, flags and row count default to empty, false
 * or zero.
 */
package com.cyrovio.schedule.compose.sync

data class MigrationReportUi(
    val summary: String,
    val steps: List<MigrationStepUi>,
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
    val canRollback: Boolean = false,
    val touchedRows: Int = 0,
)
