package com.cyrovio.schedule.core.domain.report

/** 各类学分进度行。 */
data class TermModuleRow(
    val label: String,
    val required: String,
    val earned: String,
    val percent: Double,
    val remaining: String,
    val configured: Boolean,
)
