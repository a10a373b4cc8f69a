package com.cyrovio.schedule.core.domain.voice

/**
 * Interruption output: the item being read, the pending items and the reason.
 */
data class InterruptedState(
    val current: ReadAloudItem?,
    val pending: List<ReadAloudItem>,
    val reason: String,
)
