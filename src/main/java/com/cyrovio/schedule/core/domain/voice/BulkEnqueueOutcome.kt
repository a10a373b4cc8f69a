/*
 * Reports a bulk enqueue's accepted and rejected counts and any evicted ids.
 */
package com.cyrovio.schedule.core.domain.voice

data class BulkEnqueueOutcome(
    val acceptedCount: Int,
    val rejectedCount: Int,
    val evictedIds: List<String> = emptyList(),
)
