/*
 * Describes one migration step between two versions, with flags defaulting to false.
 */
package com.cyrovio.schedule.compose.sync

data class MigrationStepUi(
    val from: Int,
    val to: Int,
    val summary: String,
    val destructive: Boolean = false,
    val current: Boolean = false,
    val applied: Boolean = false,
)
