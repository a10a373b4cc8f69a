/*
 * Serves a cached value while the policy calls it fresh, and otherwise fetches, stores and returns
 * an accepted result. It falls back to the stored entry, even a stale one, when fetching throws,
 * yields null or is rejected.
 */
@file:JvmName("TimedCacheKt")

package com.cyrovio.schedule.core.data

import kotlin.coroutines.cancellation.CancellationException

/**
 * 缓存未过期时直接返回缓存；否则拉取新数据，拉取失败或不被接受时回退旧数据。
 */
suspend fun <T : Any> TimedCache.loadCached(
    key: String,
    policy: CachePolicy,
    decode: (String) -> T?,
    fetch: suspend () -> T?,
    encode: (T) -> String,
    accept: (T) -> Boolean = { true },
    errorText: (T) -> String? = { null }
): CachedLoadResult<T?> {
    val entry = get(key)
    if (entry != null && !TimedCache.isStaleAt(entry.at, policy)) {
        // If decoding fails, the fresh entry is skipped and a fetch follows.
        decode(entry.payload)?.let { cached ->
            return CachedLoadResult(cached, fromCache = true, updatedAt = entry.at)
        }
    }
    val fresh = try {
        fetch()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
    if (fresh != null && accept(fresh)) {
        val at = put(key, encode(fresh))
        return CachedLoadResult(fresh, fromCache = false, updatedAt = at)
    }
    // With no entry, data is null and updatedAt is 0.
    val oldAt = entry?.at ?: 0L
    return CachedLoadResult(
        data = entry?.let { decode(it.payload) },
        fromCache = true,
        updatedAt = oldAt,
        error = fresh?.let { errorText(it) }
    )
}
