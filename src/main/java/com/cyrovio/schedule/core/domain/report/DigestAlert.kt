/*
 * Holds one alert: a code, title, detail, severity and suggestion text.
 */
package com.cyrovio.schedule.core.domain.report

data class DigestAlert(
    val code: String,
    val title: String,
    val detail: String,
    val severity: DigestSeverity,
    val suggestion: String
)
