/*
 * Totals one day's voice activity, and minutes converts spokenMs: for example, 90,000 ms gives
 * 1.5.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.LocalDate

data class VoiceDayMetrics(
    val date: LocalDate,
    val segments: Int,
    val chars: Int,
    val spokenMs: Long,
    val commands: Int,
    val interruptions: Int
) {
    val minutes: Float get() = spokenMs / 60_000f
}
