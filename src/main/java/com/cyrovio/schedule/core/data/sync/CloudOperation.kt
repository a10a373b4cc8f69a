/*
 * Immutable record of one queued cloud operation; retries produce copies with updated attempts,
 * error and next attempt time.
 */
package com.cyrovio.schedule.core.data.sync

/** 一次可恢复的云端操作，记录尝试次数、最近一次错误和下次尝试时间。 */
data class CloudOperation(
    val id: String,
    val kind: CloudOperationKind,
    val payloadBytes: Long = 0L,
    val recordCount: Int = 0,
    val createdAt: Long = 0L,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val lastError: SyncErrorClass? = null,
    val payloadDigest: String = "",
) {
    /**
     * True while the retry time lies ahead; equal to now counts as ready.
     */
    fun pendingUntil(now: Long): Boolean = nextAttemptAt > now
}
