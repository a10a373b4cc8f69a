/*
 * Bundles a course's attendance rate, rate text, absences and attention reasons.
 */
package com.cyrovio.schedule.core.domain.insight

data class AttentionItem(
    val courseId: String,
    val courseName: String,
    val rate: Double,
    val rateText: String,
    val absent: Int,
    val reasons: List<AttentionReason>
)
