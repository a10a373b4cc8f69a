/*
 * Holds one cached response plus the time it was stored and how long it lives; a ttlMs of zero or
 * less never expires.
 */
package com.cyrovio.schedule.core.data.remote

data class CacheEntry(
    val key: String,
    val body: String,
    val status: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val storedAt: Long,
    val ttlMs: Long,
    val tags: Set<String> = emptySet(),
    val hitCount: Long = 0,
    val etag: String? = null,
    val lastModified: String? = null,
) {
    fun expiresAt(): Long = if (ttlMs <= 0) Long.MAX_VALUE else storedAt + ttlMs
    fun remainingMs(now: Long): Long = expiresAt() - now
    /**
     * Strict comparison: with storedAt 1000 and ttlMs 500, now 1499 is fresh but 1500 is not.
     */
    fun isFresh(now: Long): Boolean = remainingMs(now) > 0
}
