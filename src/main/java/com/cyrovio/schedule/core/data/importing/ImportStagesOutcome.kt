/*
 * Result of staging an import: it counts as success exactly when a stage is present, whatever the
 * notice says.
 */
package com.cyrovio.schedule.core.data.importing

data class ImportStagesOutcome(
    val state: ImportStageSet,
    val stage: ImportStage?,
    val notice: String?,
) {
    val success: Boolean get() = stage != null
}
