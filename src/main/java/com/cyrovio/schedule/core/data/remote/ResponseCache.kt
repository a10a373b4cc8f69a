/*
 * Keeps response bodies in memory under string keys. Each lookup sorts an entry by age into a
 * fresh hit, a stale entry to revalidate, or a miss. A caller that gets Revalidate sends the
 * conditional headers it carries, then reports the result through applyRevalidation, which
 * restarts the entry's age. put stores an entry, then evicts by oldest storedAt while the count
 * exceeds maxEntries. Invalidation by key, tag or prefix, and clear, remove entries on demand. All
 * of these share one map and a set of atomic counters, which stats reads.
 */
package com.cyrovio.schedule.core.data.remote

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 离线读缓存（stale-while-revalidate）。
 *
 * 实现要点：
 *  - ConcurrentHashMap 做 KV，每个操作带时间戳，TTL/ETag 等逻辑集中在这里。
 *  - 失效语义是 lookup-driven（TTL），外加显式 `invalidate(tag/prefix)`，
 *    不做后台定时清理。
 *  - 写入后超过 maxEntries 时驱逐 storedAt 最早的条目。
 */
class ResponseCache(
    /** 最大缓存条数（超过就驱逐 storedAt 最早的条目）。默认 64。 */
    val maxEntries: Int = 64,
    /** 默认 TTL 毫秒，默认 5 分钟。 */
    val defaultTtlMs: Long = 5 * 60_000L,
    /**
     * TTL 过后的 stale 窗口（影响 lookup 返回："窗口内先吐旧数据 +
     * 触发 revalidation；窗口外才当 miss"）。
     * 默认 24h。
     */
    val staleWindowMs: Long = 24 * 60 * 60_000L,
) {
    /**
     * Tag invalidation and eviction remove each entry by its own key field.
     */
    private val store = ConcurrentHashMap<String, CacheEntry>()
    /**
     * These counters only ever increase; nothing here resets them, not even clear.
     */
    private val hits = AtomicLong(0)
    private val misses = AtomicLong(0)
    private val staleHits = AtomicLong(0)
    private val evictions = AtomicLong(0)
    private val invalidations = AtomicLong(0)

    val size get() = store.size

    /** 写入/覆盖一条缓存。ETag / Last-Modified 从 [headers] 里自动抽取。 */
    fun put(
        key: String,
        body: String,
        status: Int = 200,
        headers: Map<String, String> = emptyMap(),
        ttlMs: Long = defaultTtlMs,
        tags: Set<String> = emptySet(),
        now: Long = System.currentTimeMillis(),
    ): CacheEntry {
        val entry = CacheEntry(
            key = key,
            body = body,
            status = status,
            headers = headers,
            storedAt = now,
            ttlMs = ttlMs,
            tags = tags,
            etag = headers.headerOf("ETag"),
            lastModified = headers.headerOf("Last-Modified"),
        )
        // Overwriting a key leaves the size unchanged. Eviction runs after the insert, so a new
        // entry whose now is older than every other entry is the one removed.
        store[key] = entry
        evictIfNeeded()
        return entry
    }

    /**
     * 按 key 查缓存，返回结构化结果：Hit / Revalidate / Miss。
     */
    fun lookup(key: String, now: Long = System.currentTimeMillis()): CacheLookup {
        val entry = store[key] ?: run {
            misses.incrementAndGet()
            return CacheLookup.Miss(key)
        }
        if (entry.isFresh(now)) {
            hits.incrementAndGet()
            // 新鲜命中：递增 hitCount 并写回
            val updated = entry.copy(storedAt = entry.storedAt, hitCount = entry.hitCount + 1)
            store[key] = updated
            return CacheLookup.Hit(updated.copy(hitCount = updated.hitCount))
        }
        // stale but within window → 先吐 stale，给 caller 触发 revalidation 的入口
        if (now - entry.storedAt <= entry.ttlMs + staleWindowMs) {
            staleHits.incrementAndGet()
            return CacheLookup.Revalidate(entry, conditionalHeaders(entry))
        }
        // stale 窗口外 → 当 miss，把老条目一并删掉，避免其无限占坑
        misses.incrementAndGet()
        store.remove(key)
        return CacheLookup.Miss(key)
    }

    /** 直接读原条目（不递增 hitCount、不检查窗口、不计统计）。 */
    fun peek(key: String): CacheEntry? = store[key]

    /**
     * There is no age check here, so an entry past its stale window stays present until a lookup
     * removes it.
     */
    fun contains(key: String): Boolean = store.containsKey(key)

    /** 按精确 key 失效。 */
    fun invalidate(key: String): Boolean {
        val removed = store.remove(key) != null
        if (removed) invalidations.incrementAndGet()
        return removed
    }

    /**
     * 按 tag 失效，返回删除的条数。
     */
    fun invalidateByTag(tag: String): Int {
        val victims = store.values.filter { tag in it.tags }
        victims.forEach { store.remove(it.key) }
        // The counter rises once per call that removed anything, not once per entry.
        if (victims.isNotEmpty()) invalidations.incrementAndGet()
        return victims.size
    }

    /** 按 key 前缀失效，返回删除的条数。 */
    fun invalidateByPrefix(prefix: String): Int {
        val victims = store.keys.filter { it.startsWith(prefix) }
        victims.forEach { store.remove(it) }
        if (victims.isNotEmpty()) invalidations.incrementAndGet()
        return victims.size
    }

    fun clear() {
        if (store.isNotEmpty()) invalidations.incrementAndGet()
        store.clear()
    }

    /**
     * 给 Revalidate 结果构造条件 GET header（If-None-Match / If-Modified-Since）。
     */
    fun conditionalHeaders(entry: CacheEntry): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Blank or absent validators are skipped, so an entry with neither yields an empty map.
        entry.etag?.takeIf { it.isNotBlank() }?.let { out["If-None-Match"] = it }
        entry.lastModified?.takeIf { it.isNotBlank() }?.let { out["If-Modified-Since"] = it }
        return out
    }

    /**
     * 304 时只刷新 storedAt；否则用新响应覆写同一 entry。
     */
    fun applyRevalidation(
        key: String,
        entry: CacheEntry,
        notModified: Boolean,
        newBody: String? = null,
        newStatus: Int = entry.status,
        newHeaders: Map<String, String> = entry.headers,
        now: Long = System.currentTimeMillis(),
    ): CacheEntry {
        val updated = if (notModified) {
            // 304：延长窗口不换数据。
            entry.copy(
                storedAt = now,
                hitCount = entry.hitCount + 1,
            )
        } else {
            // A null newBody keeps the old body, but the status and headers are still replaced.
            // Validators are re-read from newHeaders, which default to the old headers.
            val body = newBody ?: entry.body
            entry.copy(
                body = body,
                status = newStatus,
                headers = newHeaders,
                storedAt = now,
                hitCount = entry.hitCount + 1,
                etag = newHeaders.headerOf("ETag"),
                lastModified = newHeaders.headerOf("Last-Modified"),
            )
        }
        // The entry is written under the key argument, so an entry invalidated after the lookup is
        // put back.
        store[key] = updated
        return updated
    }

    /**
     * Counters are read one at a time, so the snapshot is not taken atomically.
     */
    fun stats(): CacheStats = CacheStats(
        entries = store.size,
        hits = hits.get(),
        misses = misses.get(),
        staleHits = staleHits.get(),
        evictions = evictions.get(),
        invalidations = invalidations.get(),
    )

    /** 返回当前缓存条目 key 列表，storedAt 最新的在前。 */
    fun keys(): List<String> = store.values.sortedByDescending { it.storedAt }.map { it.key }

    private fun evictIfNeeded() {
        // A zero or negative limit disables eviction.
        if (maxEntries <= 0) return
        while (store.size > maxEntries) {
            // Every removal scans all values. Among equal storedAt values, the map's iteration
            // order decides which one goes.
            val oldest = store.values.minByOrNull { it.storedAt } ?: break
            store.remove(oldest.key)
            evictions.incrementAndGet()
        }
    }

    /**
     * Header names match ignoring case. If several names match, the first in the map's order wins.
     */
    private fun Map<String, String>.headerOf(name: String): String? =
        entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
