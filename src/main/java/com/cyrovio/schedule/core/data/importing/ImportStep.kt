/*
 * One progress row in the import flow, which starts pending with no detail.
 */
package com.cyrovio.schedule.core.data.importing

data class ImportStep(
    val id: String,
    val title: String,
    val status: ImportStepStatus = ImportStepStatus.PENDING,
    val detail: String? = null,
)
