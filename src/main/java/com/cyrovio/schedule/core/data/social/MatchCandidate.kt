/*
 * Immutable value describing one match candidate: profile text, score with reasons, shared courses
 * and free minutes, and request status.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class MatchCandidate(
    val profileId: String,
    val displayName: String,
    val masked: Boolean,
    val score: Int,
    val reasons: List<String>,
    val sharedCourses: List<String>,
    val sharedFreeMinutes: Int,
    val styleLabel: String,
    val activeLabel: String,
    val goals: List<String>,
    val tags: List<String>,
    val intro: String,
    val responseRate: Int,
    val requested: Boolean,
    val coolingUntil: LocalDateTime?,
)
