/*
 * Immutable record of one peer's match state and timing.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class MatchHistory(
    val peerId: String,
    val state: MatchState,
    val lastActionAt: LocalDateTime,
    val declines: Int = 0,
    val acceptedAt: LocalDateTime? = null,
)
