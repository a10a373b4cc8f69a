/*
 * Pairs one migration action with a free-text detail that MigrationPlan.summary() joins.
 */
package com.cyrovio.schedule.core.data.school

data class MigrationStep(val action: MigrationAction, val detail: String)
