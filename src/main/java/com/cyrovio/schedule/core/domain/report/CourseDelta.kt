/*
 * Records one course's minutes and sessions in two periods, plus a signed delta and a status.
 */
package com.cyrovio.schedule.core.domain.report

import kotlin.math.abs

data class CourseDelta(
    val courseId: String,
    val courseName: String,
    val currentMinutes: Int,
    val previousMinutes: Int,
    val currentSessions: Int,
    val previousSessions: Int,
    val delta: Int,
    val status: CourseDeltaStatus,
) {
    /**
     * Size of delta without its sign, so -30 gives 30.
     */
    val absDelta: Int
        get() = abs(delta)
}
