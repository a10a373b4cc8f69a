/*
 * One report on the board: reporter id, reason, free-text note and local timestamp.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class BoardReport(
    val reporterId: String,
    val reason: ReportReason,
    val note: String,
    val at: LocalDateTime,
)
