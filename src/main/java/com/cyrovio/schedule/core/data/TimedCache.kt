/*
 * Stores string payloads under prefixed preference keys, each wrapped in a JSON object holding a
 * format version, the write time in epoch milliseconds and the payload. put stamps the current
 * time and returns it, and get unwraps the envelope. ageMs and isStale build on get, so an
 * unreadable entry counts as absent. isStaleAt judges freshness from a timestamp and a policy
 * alone, and clearAll drops every key carrying the prefix.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * 按 key 存储「数据 + 拉取时间」的缓存。
 * 数据以带版本号的 JSON 信封写入 AppPreferences。
 */
class TimedCache(private val prefs: AppPreferences, private val prefix: String = "campus_cache_") {

    data class Entry(val payload: String, val at: Long)

    fun put(key: String, payload: String): Long {
        val at = System.currentTimeMillis()
        val json = JSONObject()
            .put(FIELD_VERSION, ENVELOPE_VERSION)
            .put(FIELD_AT, at)
            .put(FIELD_PAYLOAD, payload)
        prefs.putString(prefsKey(key), json.toString())
        return at
    }

    fun get(key: String): Entry? {
        val raw = prefs.getString(prefsKey(key)) ?: return null
        return try {
            val o = JSONObject(raw)
            val payload = o.optString(FIELD_PAYLOAD)
            // Malformed JSON and an empty payload both read as no entry. A missing time becomes 0,
            // which isStaleAt treats as stale.
            if (payload.isEmpty()) null else Entry(payload, o.optLong(FIELD_AT, 0L))
        } catch (_: Exception) {
            null
        }
    }

    /** 距上次拉取的毫秒数；无缓存返回 -1 */
    fun ageMs(key: String): Long {
        val at = get(key)?.at ?: return -1L
        // Clamped to 0 so a clock set back never yields a negative age.
        return (System.currentTimeMillis() - at).coerceAtLeast(0L)
    }

    fun isStale(key: String, policy: CachePolicy): Boolean {
        val entry = get(key)
        return isStaleAt(entry?.at, policy)
    }

    fun remove(key: String) {
        prefs.remove(prefsKey(key))
    }

    fun clearAll() {
        for (k in prefs.allKeys().filter { it.startsWith(prefix) }) {
            prefs.remove(k)
        }
    }

    private fun prefsKey(key: String) = prefix + key

    companion object {
        /** 信封格式版本号 */
        const val ENVELOPE_VERSION = 1
        private const val FIELD_VERSION = "v"
        private const val FIELD_AT = "at"
        private const val FIELD_PAYLOAD = "payload"

        fun isStaleAt(cacheTime: Long?, policy: CachePolicy, now: Long = System.currentTimeMillis()): Boolean {
            if (cacheTime == null || cacheTime <= 0L) return true
            return when (policy) {
                is CachePolicy.Minutes -> now - cacheTime >= policy.value * 60_000L
                CachePolicy.Never -> false
                CachePolicy.Always -> true
                is CachePolicy.DailyAt -> {
                    val zone = ZoneId.systemDefault()
                    val startToday = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
                    if (cacheTime < startToday) return true
                    // The cutoff is the latest hour slot already reached today. With hours [20, 8]
                    // sorted to [8, 20] and now 10:00, the cutoff is 08:00, so a 07:30 entry is
                    // stale and a 09:00 one fresh. Before 08:00 the cutoff stays at midnight.
                    var lastHourStart = startToday
                    for (h in policy.hours.sorted()) {
                        val slotStart = startToday + h.toInt() * 3_600_000L
                        if (now >= slotStart) lastHourStart = slotStart
                    }
                    cacheTime < lastHourStart
                }
            }
        }
    }
}
