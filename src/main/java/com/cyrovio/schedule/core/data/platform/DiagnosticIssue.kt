/*
 * Value record for one diagnostic finding; its remedy defaults to empty.
 */
package com.cyrovio.schedule.core.data.platform

data class DiagnosticIssue(
    val code: String,
    val severity: DiagnosticSeverity,
    val title: String,
    val detail: String,
    val remedy: String = "",
)
