/*
 * A version-to-version migration as a step list, a destructive flag and an optional reason.
 */
package com.cyrovio.schedule.compose.sync

data class MigrationPlanUi(
	val fromVersion: Int,
	val toVersion: Int,
	val steps: List<MigrationStepUi>,
	val hasDestructive: Boolean = false,
	val reason: String? = null,
)
