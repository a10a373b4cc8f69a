/*
 * Snapshot of cache counters; hitRate rounds hits/(hits+misses) to four decimals, so 1 hit and 2
 * misses gives 0.3333, and it is 0.0 with no lookups.
 */
package com.cyrovio.schedule.core.data.remote

data class CacheStats(val entries: Int, val hits: Long, val misses: Long, val staleHits: Long, val evictions: Long, val invalidations: Long) {
    val hitRate: Double get() { val t = hits + misses; return if (t == 0L) 0.0 else Math.round(hits * 10000.0 / t) / 10000.0 }
}
