/*
 * Holds the migration screen's state as one immutable value, so each change needs a new copy.
 */
package com.cyrovio.schedule.compose.sync

/**
 * Defaults give an idle state: versions at zero, empty chain, no plan or report, nothing
 * acknowledged.
 */
data class MigrationUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val currentVersion: Int = 0,
    val fromVersion: Int = 0,
    val toVersion: Int = 0,
    val chain: List<MigrationStepUi> = emptyList(),
    val plan: MigrationPlanUi? = null,
    val report: MigrationReportUi? = null,
    val destructiveAcknowledged: Boolean = false,
    val running: Boolean = false,
    val hasRollbackPoint: Boolean = false,
)
