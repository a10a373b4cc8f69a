/*
 * Holds one course review as an immutable value, pairing raw figures like overall and likes with
 * preformatted text like overallText.
 */
package com.cyrovio.schedule.core.data.social

/**
 * All fields are val, so updating one, such as likedByMe, means calling copy; equality compares
 * every field.
 */
data class ReviewCard(
    val reviewId: String,
    val courseId: String,
    val courseName: String,
    val teacher: String,
    val authorLabel: String,
    val masked: Boolean,
    val anonymous: Boolean,
    val semester: String,
    val overall: Double,
    val overallText: String,
    val scores: List<ReviewScore>,
    val body: String,
    val excerpt: String,
    val tags: List<String>,
    val createdAtText: String,
    val likes: Int,
    val likedByMe: Boolean,
    val reportCount: Int,
    val folded: Boolean,
    val wouldRecommend: Boolean,
    val verified: Boolean,
    val canReport: Boolean,
    val canEdit: Boolean,
    val attendanceLabel: String,
    val difficultyLabel: String
)
