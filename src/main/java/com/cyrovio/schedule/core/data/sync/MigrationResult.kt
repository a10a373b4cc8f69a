/*
 * Bundles a migration's outcome status with its schema tables and report.
 */
package com.cyrovio.schedule.core.data.sync

data class MigrationResult(
    val status: MigrationStatus,
    val tables: SchemaTables,
    val report: MigrationReport
) {
    val applied: Boolean get() = status == MigrationStatus.Applied
}
