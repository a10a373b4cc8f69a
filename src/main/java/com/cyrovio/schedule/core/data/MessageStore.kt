/*
 * Keeps an inbox of app messages as two JSON lists in preferences: a local list under KEY_MESSAGES
 * and a remote list whose key comes from the current remote scope. messages() joins both lists,
 * newest first, with one entry per id. Writes go through persist, which keeps at most 100 messages
 * per list and bumps revision so observers can reload. Remote ids that are deleted or cleared are
 * saved as tombstones so that mergeRemote will not add them back. Mutating methods are
 * synchronized on the store, while messages() and unreadCount() are not.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.storage.AppPreferences
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * remoteScope is called on every access, so a scope change switches which remote list is read
 * without creating a new store.
 */
class MessageStore(
    private val prefs: AppPreferences,
    private val remoteScope: () -> String = { "" }
) {
    data class AppMessage(
        val id: String,
        val type: String,
        val title: String,
        val content: String,
        val time: Long,
        val read: Boolean,
        val extra: String? = null
    )

    object Type {
        const val SCHEDULE_UPDATE = "schedule_update"
        const val REPLY = "reply"
        const val ANNOUNCEMENT = "announcement"
        const val GRADE_UPDATE = "grade_update"
        const val EXAM_UPDATE = "exam_update"
        const val SIGNIN = "signin"
    }

    // Incremented after every persist and by clearAll, never decremented.
    private val revisions = MutableStateFlow(0)
    val revision: StateFlow<Int> = revisions.asStateFlow()

    // Sorting comes before distinctBy, so when an id is in both lists the copy with the later time
    // wins. On equal times the local copy wins, because the sort is stable and the local list
    // comes first.
    fun messages(): List<AppMessage> =
        (readMessages(KEY_MESSAGES) + readMessages(remoteKey(remoteScope())))
            .sortedByDescending { it.time }
            .distinctBy { it.id }

    // Each call reads and parses both stored lists again.
    fun unreadCount(): Int = messages().count { !it.read }

    @Synchronized
    fun addMessage(
        id: String,
        type: String,
        title: String,
        content: String,
        time: Long = System.currentTimeMillis(),
        explicitRead: Boolean? = null,
        extra: String? = null
    ) {
        // Only the local list is changed here; a remote copy of the same id is left as it is.
        val list = readMessages(KEY_MESSAGES).toMutableList()
        val index = list.indexOfFirst { it.id == id }
        val incoming = AppMessage(id, type, title, content, time, explicitRead ?: false, extra)
        if (index >= 0) {
            val old = list[index]
            val contentChanged = old.title != title || old.content != content
            // With explicitRead null, re-adding a read message with the same title and content
            // keeps it read, while changed text makes it unread. A non-null explicitRead always
            // overrides both cases.
            val nextRead = explicitRead ?: if (contentChanged) false else old.read
            list[index] = incoming.copy(read = nextRead)
        } else {
            // New messages go to the front, but persist sorts by time anyway.
            list.add(0, incoming)
        }
        persist(KEY_MESSAGES, list)
    }

    /**
     * The form PushSync uses: messages from the first (baseline) sync arrive already read, and the
     * server's time text is kept in extra.
     */
    fun addMessage(
        id: String,
        kind: String,
        title: String,
        body: String,
        deliveredAtMillis: Long,
        fromSyncBaseline: Boolean,
        scheduledText: String?,
    ) = addMessage(id, kind, title, body, deliveredAtMillis, if (fromSyncBaseline) true else null, scheduledText)

    @Synchronized
    fun markAsRead(id: String) = updateBoth { list ->
        list.map { if (it.id == id) it.copy(read = true) else it }
    }

    @Synchronized
    fun markAllAsRead() = updateBoth { list -> list.map { it.copy(read = true) } }

    @Synchronized
    fun deleteMessage(id: String) {
        // Tombstones are written only for ids in the current scope's remote list; ids that exist
        // only locally are just removed.
        val deletedKey = remoteKey(remoteScope())
        val deleted = readMessages(deletedKey).any { it.id == id }
        if (deleted) {
            // Remember deleted remote ids so a later merge does not bring them back
            val ids = (deletedIds(deletedKey) + id).toList().takeLast(200)
            // The set keeps insertion order, so takeLast(200) drops the oldest tombstones first.
            prefs.putString("${deletedKey}_deleted", JSONArray(ids).toString())
        }
        updateBoth { list -> list.filterNot { it.id == id } }
    }

    @Synchronized
    fun clearAll() {
        // Only the local list and the current scope's remote list are removed; other scopes' lists
        // and all tombstones stay.
        val deletedKey = remoteKey(remoteScope())
        val ids = readMessages(deletedKey).map { it.id }
        if (ids.isNotEmpty()) {
            val tombstones = (deletedIds(deletedKey) + ids).toList().takeLast(200)
            prefs.putString("${deletedKey}_deleted", JSONArray(tombstones).toString())
        }
        prefs.remove(KEY_MESSAGES)
        prefs.remove(deletedKey)
        // Keys are removed directly instead of going through persist, so the revision is bumped
        // here.
        revisions.update { it + 1 }
    }

    @Synchronized
    fun mergeRemote(scope: String, incoming: List<AppMessage>) {
        // Batches for a scope other than the current one, and empty batches, are ignored.
        if (scope != remoteScope() || incoming.isEmpty()) return
        val key = remoteKey(scope)
        val existing = readMessages(key)
        val merged = existing.associateBy { it.id }.toMutableMap()
        val deleted = deletedIds(key)
        for (m in incoming) {
            if (m.id in deleted) continue
            val old = merged[m.id]
            // An incoming copy older than the stored one is skipped; an equal time replaces it.
            if (old != null && old.time > m.time) continue
            // If the title and content are unchanged, the local read state is kept; otherwise the
            // incoming flag is used.
            val nextRead = if (old != null && old.title == m.title && old.content == m.content) {
                old.read
            } else {
                m.read
            }
            merged[m.id] = if (old == null) m else m.copy(read = nextRead)
        }
        // Comparing with the stored list avoids a write and a revision bump when the merge changed
        // nothing.
        val next = merged.values.sortedByDescending { it.time }.take(100)
        if (next != existing) persist(key, next)
    }

    fun scope(): String = remoteScope()

    // The key is the prefix plus the lowercase hex SHA-256 of the UTF-8 scope, so each scope gets
    // its own list and tombstone key.
    private fun remoteKey(scope: String): String =
        "campus_remote_inbox_" + MessageDigest.getInstance("SHA-256")
            .digest(scope.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun deletedIds(key: String): Set<String> {
        // Missing or unparsable tombstone text yields an empty set.
        val arr = runCatching { JSONArray(prefs.getString("${key}_deleted") ?: "[]") }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { arr.optString(it) }.toSet()
    }

    // A list is written only if the transform changed it, so a call that changes nothing leaves
    // the revision alone.
    private fun updateBoth(transform: (List<AppMessage>) -> List<AppMessage>) {
        listOf(KEY_MESSAGES, remoteKey(remoteScope())).forEach { key ->
            val current = readMessages(key)
            val updated = transform(current)
            if (updated != current) persist(key, updated)
        }
    }

    private fun readMessages(key: String): List<AppMessage> {
        // A missing key, or any parse failure, makes the whole list read as empty.
        val raw = prefs.getString(key) ?: return emptyList()
        val parsed = try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                AppMessage(
                    id = obj.optString("id"),
                    type = obj.optString("type"),
                    title = obj.optString("title"),
                    content = obj.optString("content"),
                    time = obj.optLong("time", 0L),
                    read = obj.optBoolean("read", false),
                    extra = obj.optString("extra").ifEmpty { null }
                )
            }
        } catch (e: Exception) {
            return emptyList()
        }.sortedByDescending { it.time }
        // Because parsed is sorted newest first, the newest copy of each id is kept, and the map
        // keeps that order.
        val byId = LinkedHashMap<String, AppMessage>()
        for (m in parsed) {
            val kept = byId[m.id]
            if (kept == null) {
                byId[m.id] = m
            } else if (kept.title == m.title && kept.content == m.content && !kept.read && m.read) {
                // An older read duplicate with the same text marks the kept copy as read
                byId[m.id] = kept.copy(read = true)
            }
        }
        return byId.values.toList()
    }

    private fun persist(key: String, list: List<AppMessage>) {
        val arr = JSONArray()
        // Only the 100 newest messages are stored; older ones are dropped on every write.
        list.sortedByDescending { it.time }.take(100).forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("type", it.type)
                    .put("title", it.title)
                    .put("content", it.content)
                    .put("time", it.time)
                    .put("read", it.read)
                    .apply { if (it.extra != null) put("extra", it.extra) }
            )
        }
        prefs.putString(key, arr.toString())
        revisions.update { it + 1 }
    }

    companion object {
        const val KEY_MESSAGES = "campus_app_messages"
    }
}
