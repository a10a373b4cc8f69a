/*
 * Projects one course's remaining sessions and minutes, weekly load and risk level, with an
 * explanatory note.
 */
package com.cyrovio.schedule.core.domain.report

data class CourseForecast(
    val courseId: String,
    val courseName: String,
    val totalSessions: Int,
    val finishedSessions: Int,
    val remainingSessions: Int,
    val remainingMinutes: Int,
    val weeklyMinutes: Int,
    val loadScore: Int,
    val risk: RiskLevel,
    val note: String,
)
