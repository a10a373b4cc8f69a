/*
 * Bundles one circuit's state, failure and success counters, open-until time and last error text.
 */
package com.cyrovio.schedule.core.data.remote

data class CircuitSnapshot(
    val state: CircuitState,
    val consecutiveFailures: Int,
    val totalFailures: Int,
    val totalSuccesses: Int,
    val openUntil: Long,
    val lastError: String = "",
)
