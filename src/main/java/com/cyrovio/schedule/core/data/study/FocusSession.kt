/*
 * Holds one focus session and derives its minutes from its start and end times and its
 * interruptions.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

data class FocusSession(
    val id: String,
    val startedAt: LocalDateTime,
    val endedAt: LocalDateTime? = null,
    val plannedMinutes: Int = 25,
    val subject: String = "",
    val tag: String = "",
    val interruptions: List<FocusInterruption> = emptyList(),
    val completed: Boolean = false
) {
    fun actualMinutes(): Int {
        // An open session counts zero; ChronoUnit truncates partial minutes, and negative spans
        // clamp to zero.
        val end = endedAt ?: return 0
        return ChronoUnit.MINUTES.between(startedAt, end).toInt().coerceAtLeast(0)
    }

    // Each interruption deducts two minutes from the actual focus time.
    fun effectiveMinutes(): Int {
        // E.g. 25 minutes with 3 interruptions gives 19; 5 minutes with 3 clamps to 0.
        return (actualMinutes() - interruptions.size * 2).coerceAtLeast(0)
    }

    fun interruptionCount(): Int = interruptions.size
}
