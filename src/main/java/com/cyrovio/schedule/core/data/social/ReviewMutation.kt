/*
 * Carries a review board with an ok flag, a message and an optional review id.
 */
package com.cyrovio.schedule.core.data.social

data class ReviewMutation(
    val board: CourseReviewBoard,
    val ok: Boolean,
    val message: String,
    val reviewId: String? = null,
)
