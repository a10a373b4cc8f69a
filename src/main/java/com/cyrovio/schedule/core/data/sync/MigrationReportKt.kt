@file:JvmName("MigrationReportKt")

package com.cyrovio.schedule.core.data.sync

/** 步骤 → 报告的快捷转换。 */
fun SchemaMigrationStep.toStepReport(
    rowsDelta: Int,
    extraWarnings: List<String> = emptyList(),
): MigrationStepReport = MigrationStepReport(
    stepId = id,
    from = from,
    to = to,
    summary = summary,
    destructive = destructive,
    rowsDelta = rowsDelta,
    warnings = extraWarnings,
)
