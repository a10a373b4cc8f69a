/*
 * Holds one course's minutes, class count and preformatted share text.
 */
package com.cyrovio.schedule.core.domain.report

data class DigestCourseShare(
    val courseId: String,
    val courseName: String,
    val minutes: Int,
    val classCount: Int,
    val shareText: String
)
