/*
 * Holds one explanatory line of a comparison: a heading, a detail, signed minutes and a share
 * text.
 */
package com.cyrovio.schedule.core.domain.report

data class ComparisonAttribution(
    val title: String,
    val detail: String,
    val impactMinutes: Int,
    val shareText: String,
)
