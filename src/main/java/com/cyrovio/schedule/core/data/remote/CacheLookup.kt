/*
 * Result of a cache lookup: a usable entry, an entry to revalidate with request headers, or a
 * miss.
 */
package com.cyrovio.schedule.core.data.remote

sealed class CacheLookup {
    data class Hit(val entry: CacheEntry) : CacheLookup()
    data class Revalidate(val entry: CacheEntry, val headers: Map<String, String>) : CacheLookup()
    data class Miss(val key: String) : CacheLookup()
}
