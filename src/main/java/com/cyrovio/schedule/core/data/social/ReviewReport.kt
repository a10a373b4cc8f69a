/*
 * Records one report: reporter id, reason, a note that defaults to empty, and a local timestamp.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class ReviewReport(
    val reporterId: String,
    val reason: ReportReason,
    val note: String = "",
    val at: LocalDateTime,
)
