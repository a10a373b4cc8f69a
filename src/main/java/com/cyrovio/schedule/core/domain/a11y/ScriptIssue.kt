package com.cyrovio.schedule.core.domain.a11y

/** 审计输出：控件标签、问题描述，以及问题是否严重。 */
data class ScriptIssue(
    val label: String,
    val message: String,
    val severity: Boolean,
)
