/*
 * Groups one post's details into a single immutable value: text labels, seat and waitlist counts,
 * the viewer's host, member and waitlist flags, and a join check.
 */
package com.cyrovio.schedule.core.data.social

/**
 * As a data class it compares by all fields. seatsLeft is stored separately, so nothing here ties
 * it to capacity minus seatsTaken. Only the grade, budget, contact and contact hint fields may be
 * null.
 */
data class TeamUpCard(
    val postId: String,
    val kind: TeamKind,
    val title: String,
    val description: String,
    val hostLabel: String,
    val hostMasked: Boolean,
    val isHost: Boolean,
    val isMember: Boolean,
    val isWaitlisted: Boolean,
    val status: TeamStatus,
    val seatsTaken: Int,
    val capacity: Int,
    val seatsLeft: Int,
    val waitlistCount: Int,
    val meetingPoint: String,
    val destination: String,
    val departLabel: String,
    val countdownLabel: String,
    val durationLabel: String,
    val courseName: String,
    val tags: List<String>,
    val genderLabel: String,
    val gradeLabel: String?,
    val budgetLabel: String?,
    val joinPolicyLabel: String,
    val joinCheck: JoinCheck,
    val contact: String?,
    val contactHint: String?,
    val allowWaitlist: Boolean
)
