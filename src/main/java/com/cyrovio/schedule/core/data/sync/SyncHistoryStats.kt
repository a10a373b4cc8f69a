/*
 * Holds the counts and totals SyncHistoryLog.stats gathers in one pass; every field defaults to
 * zero or empty.
 */
package com.cyrovio.schedule.core.data.sync

data class SyncHistoryStats(
    val total: Int = 0,
    val succeeded: Int = 0,
    val failed: Int = 0,
    val running: Int = 0,
    val retryable: Int = 0,
    val totalBytes: Long = 0L,
    val totalRecords: Int = 0,
    val byDirection: Map<SyncDirection, Int> = emptyMap(),
)
