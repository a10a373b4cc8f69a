/*
 * Stores text snapshots in AppPreferences, each wrapped as a JSON envelope of version, write time
 * in ms and payload, and judges freshness against fixed daily refresh hours. The serializer,
 * reified, schedule-change and detail helpers all route through the plain put/get pair, so every
 * entry shares one key prefix and one format. The companion functions compute staleness from the
 * stored write time, and DailyRefreshScheduler reads REFRESH_HOURS from here.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * 基于 [AppPreferences] 的快照缓存，附带定点刷新的过时判定（与 [DailyRefreshScheduler] 共用同一组刷新时点）。
 *
 * 每条写成信封 JSON（`{v, at, payload}`），只用 org.json；`at` 为写入时间。
 */
class DailyCache(private val prefs: AppPreferences) {

    /** 缓存条目：[payload] 原始正文（调用方自行解析），[at] 写入时间(ms)。 */
    data class Entry(val payload: String, val at: Long)

    /**
     * 写入缓存（覆盖）。
     * @param key 缓存键。
     * @param payload 业务正文。
     * @return 写入时间戳（ms）。
     */
    fun put(key: String, payload: String): Long {
        /**
         * The returned time is the same value stored under at, so callers can show it without
         * reading the entry back.
         */
        val now = System.currentTimeMillis()
        val envelope = JSONObject()
            .put(FIELD_VERSION, ENVELOPE_VERSION)
            .put(FIELD_AT, now)
            .put(FIELD_PAYLOAD, payload)
        prefs.putString(prefsKey(key), envelope.toString())
        return now
    }

    /** 读取缓存；无条目、正文为空或格式损坏时返回 null。 */
    fun get(key: String): Entry? {
        val raw = prefs.getString(prefsKey(key)) ?: return null
        return try {
            val env = JSONObject(raw)
            val payload = env.optString(FIELD_PAYLOAD)
            // An empty payload counts as no entry; a missing at reads as 0, so isStale reports it
            // stale and ageMs measures from the epoch.
            if (payload.isEmpty()) null else Entry(payload, env.optLong(FIELD_AT, 0L))
        } catch (e: Exception) {
            // Any parse error, such as a non-JSON value under the key, yields null instead of
            // throwing.
            null
        }
    }

    /** 距写入经过的毫秒数；无条目返回 -1；负值夹为 0。 */
    fun ageMs(key: String): Long = get(key)?.let { maxOf(0L, System.currentTimeMillis() - it.at) } ?: -1L

    /** 是否过时，规则见 companion [isStaleAt]。 */
    fun isStale(key: String): Boolean = isStaleAt(get(key)?.at)

    fun remove(key: String) {
        prefs.remove(prefsKey(key))
    }

    /** 以 [serializer] 编码写入；返回写入时间戳。 */
    fun <T> put(key: String, serializer: KSerializer<T>, value: T): Long = put(key, json.encodeToString(serializer, value))

    /** 以 [serializer] 解码读取：（值, 写入时间）；无条目或解码失败时为 (null, 0)。 */
    fun <T> get(key: String, serializer: KSerializer<T>): Pair<T?, Long> {
        // A decode failure and a decoded null look the same here: both give (null, 0), not the
        // stored time.
        val e = get(key) ?: return null to 0L
        return (runCatching { json.decodeFromString(serializer, e.payload) }.getOrNull() ?: return null to 0L) to e.at
    }

    /**
     * json is public in the companion because a public inline function cannot reach private
     * members; these reified helpers return only the value, without the timestamp.
     */
    inline fun <reified T> putJson(key: String, value: T): Long = put(key, json.encodeToString(value))

    inline fun <reified T> getJson(key: String): T? = get(key)?.let { runCatching { json.decodeFromString<T>(it.payload) }.getOrNull() }

    /** 调停课缓存：条目与写入时间。 */
    data class ScheduleChangesSnapshot(val items: List<JwApi.ScheduleChangeItem>, val ts: Long)

    fun putScheduleChanges(items: List<JwApi.ScheduleChangeItem>): Long = put(JwCacheKeys.SCHEDULE_CHANGES, JwCacheCodec.encodeScheduleChanges(items))

    /**
     * Decoding is left to JwCacheCodec; only a missing or empty entry gives null here.
     */
    fun getScheduleChanges(): ScheduleChangesSnapshot? =
        get(JwCacheKeys.SCHEDULE_CHANGES)?.let { ScheduleChangesSnapshot(JwCacheCodec.decodeScheduleChanges(it.payload), it.at) }

    /** 写单课明细快照（`grade_detail:` 命名空间）；[payload] 由调用方提供，本类不解析。 */
    fun putDetail(detailKey: String, payload: String): Long = put(DETAIL_PREFIX + detailKey, payload)

    fun getDetail(detailKey: String): Entry? = get(DETAIL_PREFIX + detailKey)

    /** 删除单课明细快照。 */
    fun removeDetail(detailKey: String) {
        remove(DETAIL_PREFIX + detailKey)
    }

    /**
     * Every key, detail keys included, gets this prefix, keeping cache entries apart from other
     * values in the same preferences.
     */
    private fun prefsKey(key: String) = "campus_daily_cache_" + key

    companion object {
        const val KEY_TEACHING_PROGRESS = JwCacheKeys.TEACHING_PROGRESS
        const val KEY_JW_ANNOUNCEMENT = JwCacheKeys.ANNOUNCEMENTS

        /** 缓存正文的 JSON 编解码（新增字段可缺省，未知字段忽略）。 */
        val json = Json { ignoreUnknownKeys = true }

        /** 单课明细快照键前缀。 */
        const val DETAIL_PREFIX = "grade_detail:"

        private const val FIELD_VERSION = "v"
        private const val FIELD_AT = "at"
        private const val FIELD_PAYLOAD = "payload"
        const val ENVELOPE_VERSION = 1

        /** 刷新时点（24 时制，本地时区）：09:00 / 15:00。 */
        val REFRESH_HOURS: List<Int> = listOf(9, 15)

        /**
         * 当日（按 [zone] 的当前日期）在 [now] 及之前最近的一个刷新时点；
         * 尚未到当日首个时点时返回当日零点。
         */
        fun lastRefreshPointMillis(
            now: Long = System.currentTimeMillis(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): Long {
            // Midnight comes from the current date in zone, not from now; each hour that now has
            // reached moves last forward, e.g. at 10:30 the result is today 09:00, at 08:00 it
            // stays midnight, at 16:00 it is 15:00.
            val today = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
            var last = today
            for (hour in REFRESH_HOURS) {
                val point = today + hour * 3600_000L
                if (now >= point) last = point
            }
            return last
        }

        /**
         * 判定 [cacheTime] 相对 [now] 是否过时：无记录或非正值恒为过时；
         * 早于今日零点为过时；否则早于最近一个刷新时点即为过时。
         */
        fun isStaleAt(cacheTime: Long?, now: Long = System.currentTimeMillis()): Boolean {
            // Example: written at 10:00 and checked at 16:00 gives last point 15:00, so stale;
            // written at 15:30 stays fresh until midnight, when the todayStart check takes over.
            if (cacheTime == null || cacheTime <= 0L) return true
            val zone = ZoneId.systemDefault()
            val todayStart = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
            if (cacheTime < todayStart) return true
            val lastPoint = lastRefreshPointMillis(now, zone)
            return cacheTime < lastPoint
        }
    }
}
