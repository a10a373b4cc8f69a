/*
 * Records when and why a focus session was interrupted, plus a note.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

data class FocusInterruption(
    val at: LocalDateTime,
    val reason: InterruptionReason,
    val note: String = ""
)
