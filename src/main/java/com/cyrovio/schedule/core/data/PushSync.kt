/*
 * Turns server announcements into local messages, picks which announcement to display next, and
 * counts displays until they are reported, with the version-prompt decision sharing the same
 * preferences. All persistent state lives in preferences. One JSON object maps each announcement
 * id to the last revision synced. Another maps each id to a record of count, pending and base.
 * markAnnouncementShown sets pending, pendingAnnouncementReports lists the pending records for a
 * base, and acknowledgeAnnouncementReport clears the flag.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale

/**
 * Campus push decision logic, independent of Android framework: storage inputs are injectable,
 * so all edge cases are verifiable by unit tests.
 */
class PushSync(
    private val prefs: AppPreferences,
    private val messageStore: MessageStore,
) {
    /**
     * Persist new or updated announcements to the local message system. The first sync only
     * records a baseline.
     */
    fun syncAnnouncements(list: List<AppApi.Announcement>) {
        // Read before the loop and written after it, so every message added during the first run
        // is flagged as baseline.
        val baselineDone = prefs.getBoolean(KEY_BASELINE_DONE, false)
        val existingIds = messageStore.messages().map { it.id }.toHashSet()
        val recent = readObject(KEY_STORED_ANNOUNCEMENTS)
        var changed = false
        list.forEach { item ->
            val id = announcementId(item)
            val revision = item.updatedAt
            // Unchanged revisions are skipped. If the stored value for id "7" is "r1", an item 7
            // with updatedAt "r1" is ignored, while "r2" yields the new message id ann_7_r2.
            if (recent.has(item.id) && recent.optString(item.id) == revision) return@forEach
            recent.put(item.id, revision)
            // The message id includes the revision, so an edited announcement becomes a separate
            // message. A revision whose message already exists is still recorded.
            if (id !in existingIds) {
                messageStore.addMessage(
                    id = id,
                    kind = "announcement",
                    title = item.title.ifEmpty { "\u516c\u544a" },
                    body = item.content,
                    deliveredAtMillis = parseTimestamp(item.updatedAt),
                    fromSyncBaseline = !baselineDone,
                    scheduledText = item.updatedAt,
                )
            }
            // Set even when no message was added, so a newly recorded revision is still saved.
            changed = true
        }
        if (changed) saveRecent(KEY_STORED_ANNOUNCEMENTS, recent, list)
        if (!baselineDone) prefs.putBoolean(KEY_BASELINE_DONE, true)
    }

    fun announcementId(a: AppApi.Announcement): String = "ann_${a.id}_${a.updatedAt}"

    fun nextAnnouncement(
        list: List<AppApi.Announcement>,
        position: String,
        includeLaunch: Boolean,
        shownThisLaunch: Set<String>,
    ): AppApi.Announcement? {
        val shownCounts = readObject(KEY_SHOWN_ANNOUNCEMENTS)
        fun eligible(item: AppApi.Announcement): Boolean {
            val key = announcementId(item)
            // shownThisLaunch holds revision-specific ids, while display counts below are keyed by
            // the plain id and so carry across revisions.
            if (key in shownThisLaunch) return false
            val shown = shownCounts.optJSONObject(item.id)?.optInt("count") ?: 0
            // A maxShows of 0 means unlimited. With maxShows 2 and a stored count of 2, the item
            // is not eligible.
            return item.maxShows == 0 || shown < item.maxShows
        }
        // When requested, the first eligible launch item in list order wins over any position
        // match.
        val launchCandidate = if (includeLaunch) {
            list.firstOrNull { it.position == "launch" && eligible(it) }
        } else null
        return launchCandidate ?: list.firstOrNull { item ->
            (item.position.isNullOrBlank() || item.position == "all" || item.position == position) &&
                eligible(item)
        }
    }

    fun markAnnouncementShown(
        item: AppApi.Announcement,
        active: List<AppApi.Announcement>,
        base: String,
    ) {
        val shownCounts = readObject(KEY_SHOWN_ANNOUNCEMENTS)
        // A missing record counts as 0, so the first display stores 1.
        val next = (shownCounts.optJSONObject(item.id)?.optInt("count") ?: 0) + 1
        // The whole record is replaced, so pending becomes true again and base takes the latest
        // value.
        shownCounts.put(item.id, JSONObject()
            .put("count", next)
            .put("pending", true)
            .put("base", base))
        saveRecent(KEY_SHOWN_ANNOUNCEMENTS, shownCounts, active)
    }

    fun pendingAnnouncementReports(base: String): List<Pair<String, Int>> {
        val values = readObject(KEY_SHOWN_ANNOUNCEMENTS)
        return values.keys().asSequence().mapNotNull { id ->
            val item = values.optJSONObject(id) ?: return@mapNotNull null
            if (!item.optBoolean("pending") || item.optString("base") != base) return@mapNotNull null
            id to item.optInt("count")
        }.toList()
    }

    fun acknowledgeAnnouncementReport(id: String, count: Int, base: String) {
        val values = readObject(KEY_SHOWN_ANNOUNCEMENTS)
        val item = values.optJSONObject(id) ?: return
        // Clears pending only if nothing changed since the report was read. If a report of 3 is in
        // flight and another display raises the count to 4, acknowledging 3 leaves the record
        // pending.
        if (item.optInt("count") == count && item.optString("base") == base) {
            item.remove("pending")
            prefs.putString(KEY_SHOWN_ANNOUNCEMENTS, values.toString())
        }
    }

    /**
     * A missing or unparsable stored value yields an empty object instead of failing.
     */
    private fun readObject(key: String): JSONObject = runCatching {
        JSONObject(prefs.getString(key) ?: "")
    }.getOrDefault(JSONObject())

    /** Keeps entries of active announcements first, then older ones, capped at 200 entries. */
    private fun saveRecent(
        key: String,
        values: JSONObject,
        active: List<AppApi.Announcement>,
    ) {
        // Ids of the given active announcements come first, then the other stored keys in the
        // order keys() returns them, dropping duplicates and absent ids. For example, 3 active ids
        // among 250 stored keep those 3 plus the first 197 others.
        val order = (active.asSequence().map { it.id } + values.keys().asSequence())
            .distinct()
            .filter { values.has(it) }
            .take(200)
        val next = JSONObject()
        order.forEach { id -> next.put(id, values.get(id)) }
        prefs.putString(key, next.toString())
    }

    /** Show update prompt if server version is strictly newer than the local version; prompt at most once per server version. */
    fun shouldPromptVersion(serverVersionCode: Int, localVersionCode: Int): Boolean {
        // Example: server 12, local 10, last prompted 11 gives true; after markVersionPrompted(12)
        // it gives false.
        if (serverVersionCode <= 0 || serverVersionCode <= localVersionCode) return false
        return serverVersionCode > lastPromptedVersion()
    }

    fun markVersionPrompted(versionCode: Int) = prefs.putInt(KEY_LAST_PROMPTED_VERSION, versionCode)

    fun lastPromptedVersion(): Int = prefs.getInt(KEY_LAST_PROMPTED_VERSION, 0)

    private fun parseTimestamp(value: String): Long {
        val raw = value.trim()
        if (raw.isEmpty()) return System.currentTimeMillis()
        // runCatching is inline, so this return leaves parseTimestamp directly when the text is an
        // ISO-8601 instant.
        runCatching { return Instant.parse(raw).toEpochMilli() }
        listOf(
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
        ).forEach { pattern ->
            runCatching {
                // Patterns are tried in order in the default time zone. Non-lenient parsing
                // rejects out-of-range fields such as month 13.
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                    .parse(raw)?.let { return it.time }
            }
        }
        // Cannot parse to real time: fall back to current time.
        return System.currentTimeMillis()
    }

    companion object {
        const val KEY_BASELINE_DONE = "campus_push_baseline_done"
        private const val KEY_STORED_ANNOUNCEMENTS = "campus_stored_announcements"
        const val KEY_LAST_PROMPTED_VERSION = "campus_push_last_version_code"
        private const val KEY_SHOWN_ANNOUNCEMENTS = "campus_shown_announcements"
    }
}
