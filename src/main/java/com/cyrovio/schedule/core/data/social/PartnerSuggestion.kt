/*
 * Pairs a ClassmateCard with its score, reasons, shared-course count and response rate.
 */
package com.cyrovio.schedule.core.data.social

data class PartnerSuggestion(
    val card: ClassmateCard,
    val score: Int,
    val reasons: List<String>,
    val sharedCourseCount: Int,
    val responseRate: Int,
)
