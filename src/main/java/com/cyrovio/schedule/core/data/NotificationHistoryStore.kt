/*
 * Keeps a bounded history of shown notifications as one JSON array string in preferences. Each
 * operation reads the whole array through records(), changes it in memory, then writes it back
 * through persist(), so both must use the same field names. clear() deletes the key, after which
 * records() returns an empty list.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通知历史记录存储。
 *
 * 最多留 [MAX_RECORDS] 条最近通知；可随时清空。
 */
class NotificationHistoryStore(private val prefs: AppPreferences) {

    companion object {
        const val KEY_HISTORY = "campus_notification_history"
        /**
         * persist() keeps only the first 100 entries of the list it is given; with 100 stored,
         * appending a new id makes 101 and the last, oldest entry is dropped.
         */
        const val MAX_RECORDS = 100
    }

    /** 最近的通知列表（按时间倒序）。 */
    fun records(): List<NotifyRecord> {
        // A missing key, as after clear(), gives an empty list; JSON that cannot be parsed is
        // caught below and also gives an empty list.
        val raw = prefs.getString(KEY_HISTORY) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not objects are skipped, an unknown kind name falls back to
                    // COURSE, and a missing "at" is read as time 0.
                    val obj = array.optJSONObject(i) ?: continue
                    add(
                        NotifyRecord(
                            id = obj.optString("id"),
                            title = obj.optString("title"),
                            body = obj.optString("body"),
                            timestampMillis = obj.optLong("at", 0L),
                            kind = NotifyChannelKind.entries
                                .firstOrNull { it.name == obj.optString("kind") }
                                ?: NotifyChannelKind.COURSE,
                            read = obj.optBoolean("read", false)
                        )
                    )
                }
            }.sortedByDescending { it.timestampMillis }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Parses the whole stored array on each call.
     */
    fun unreadCount(): Int = records().count { !it.read }

    /**
     * 写入一条新通知。同 id 的旧条目会被覆盖。
     */
    fun append(
        id: String,
        title: String,
        body: String,
        kind: NotifyChannelKind,
        timestampMillis: Long = System.currentTimeMillis()
    ) {
        val current = records().toMutableList()
        val existing = current.indexOfFirst { it.id == id }
        val record = NotifyRecord(id, title, body, timestampMillis, kind, read = false)
        // A replaced entry keeps its list slot but takes the new timestamp, so the next records()
        // call re-sorts it.
        if (existing >= 0) {
            // 同 id 刷新：标题/正文变了就重置为未读，否则保留原已读状态。
            val old = current[existing]
            current[existing] = record.copy(
                read = if (old.title == title && old.body == body) old.read else false
            )
        } else {
            current.add(0, record)
        }
        persist(current)
    }

    fun markRead(id: String) {
        val list = records()
        val index = list.indexOfFirst { it.id == id }
        // Returns without writing when the id is absent or already read.
        if (index < 0 || list[index].read) return
        val newList = list.toMutableList().also { it[index] = it[index].copy(read = true) }
        persist(newList)
    }

    fun markAllRead() {
        val list = records()
        // all() is also true for an empty list, so nothing is written then.
        if (list.all { it.read }) return
        persist(list.map { it.copy(read = true) })
    }

    /** 清空所有记录。 */
    fun clear() {
        prefs.remove(KEY_HISTORY)
    }

    private fun persist(records: List<NotifyRecord>) {
        val array = JSONArray()
        // 仅保留最近 MAX_RECORDS 条；records() 已倒序，截前 N 即最新。
        records.take(MAX_RECORDS).forEach { record ->
            array.put(
                JSONObject()
                    .put("id", record.id)
                    .put("title", record.title)
                    .put("body", record.body)
                    .put("at", record.timestampMillis)
                    .put("kind", record.kind.name)
                    .put("read", record.read)
            )
        }
        prefs.putString(KEY_HISTORY, array.toString())
    }
}
