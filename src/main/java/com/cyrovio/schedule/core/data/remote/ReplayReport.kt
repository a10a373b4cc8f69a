/*
 * Collects the counts and per-operation details of a replay, and derives an overall success flag
 * and a joined error text from them.
 */
package com.cyrovio.schedule.core.data.remote

data class ReplayReport(
    val attempted: Int = 0,
    val succeeded: Int = 0,
    val failed: Int = 0,
    val skipped: Int = 0,
    val deferred: Int = 0,
    val details: List<ReplayDetail> = emptyList(),
) {
    /**
     * Both conditions must hold because the counts and the details are set separately, so either
     * one alone can make this false.
     */
    val allSucceeded: Boolean
        get() = failed == 0 && details.all { it.error.isBlank() }

    val failedSummary: String
        get() = details
            .filter { it.error.isNotBlank() }
            .joinToString(separator = "；") { "${it.operation.summary}：${it.error}" }
}
