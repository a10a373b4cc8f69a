/*
 * Keeps a short newest-first history of import drafts as JSON in one file inside the given
 * directory. record loads the list, serializes the draft, then either updates the entry with the
 * same taskId in place or puts a new one in front, and writes the result through save, while load
 * reads it back. Both sides cap the list at MaxEntries and skip payloads over 262144 bytes, and
 * file or parse failures give back lists rather than exceptions.
 */
package com.cyrovio.schedule.core.data.importing

import java.io.File
import java.util.UUID

class ImportHistory(private val directory: File) {
    private val file: File
        get() = File(directory, FileName)

    fun load(): List<ImportHistoryEntry> {
        // A missing file, or one larger than MaxFileBytes, gives an empty history without being
        // read, and read or parse failures also fall back to empty.
        if (!file.isFile || file.length() > MaxFileBytes) return emptyList()
        val text = runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("")
        if (text.isBlank()) return emptyList()
        return runCatching { readEntries(text) }.getOrDefault(emptyList())
            .filter { ImportJson.utf8Size(it.payload) <= 262144 }
            .take(MaxEntries)
    }

    fun record(draft: ImportDraft, taskId: String, nowMillis: Long = System.currentTimeMillis()): List<ImportHistoryEntry> {
        val previous = load().toMutableList()
        val payload = draft.toJson()
        if (ImportJson.utf8Size(payload) > 262144) return previous
        val matched = previous.firstOrNull { it.taskId == taskId }
        // Only the first entry, the newest, is compared, so an identical draft 9 s after it
        // returns the list unchanged, while one 11 s later is recorded again.
        val latest = previous.firstOrNull()
        // Identical payload recorded moments ago: keep the existing history as is
        if (latest != null && latest.payload == payload && nowMillis - latest.createdAt < MergeWindowMillis) return previous

        // A matched entry keeps its id, taskId, source, term and place in the list, and only the
        // time, title, counts, payload and summary are refreshed.
        val entry = if (matched != null) {
            matched.copy(
                createdAt = nowMillis,
                title = titleOf(draft),
                courseCount = draft.courses.size,
                totalWeeks = draft.totalWeeks,
                payload = payload,
                summary = summaryOf(draft),
            )
        } else {
            // New entries get a random id with the his_ prefix, and their taskId is cut to 128
            // characters.
            ImportHistoryEntry(
                id = "his_${UUID.randomUUID()}",
                taskId = taskId.take(128),
                createdAt = nowMillis,
                title = titleOf(draft),
                source = draft.source.label,
                term = draft.term,
                courseCount = draft.courses.size,
                totalWeeks = draft.totalWeeks,
                payload = payload,
                summary = summaryOf(draft),
            )
        }
        val next = if (matched != null) {
            previous.map { if (it.id == matched.id) entry else it }
        } else {
            listOf(entry) + previous
        }
        return save(next)
    }

    fun clear() {
        runCatching { file.delete() }
    }

    private fun save(entries: List<ImportHistoryEntry>): List<ImportHistoryEntry> {
        // Trims to MaxEntries, then drops the oldest entries one at a time until the serialized
        // text fits within MaxFileBytes, which can leave an empty list.
        var safe = entries.take(MaxEntries)
        var text = writeEntries(safe)
        while (ImportJson.utf8Size(text) > MaxFileBytes && safe.isNotEmpty()) {
            safe = safe.dropLast(1)
            text = writeEntries(safe)
        }
        runCatching {
            if (!directory.exists()) directory.mkdirs()
            // The text goes to a temporary file that then replaces the history file by rename, and
            // if the rename fails the text is written directly and the temporary file is removed.
            val tmp = File(directory, "${FileName}.tmp")
            tmp.writeText(text, Charsets.UTF_8)
            if (file.exists()) file.delete()
            if (!tmp.renameTo(file)) {
                file.writeText(text, Charsets.UTF_8)
                tmp.delete()
            }
        }
        return safe
    }

    private fun titleOf(draft: ImportDraft): String {
        val first = draft.courses.firstOrNull()?.name.orEmpty()
        // The title reads as the first course name followed by the course count, and a blank first
        // name gives a fixed fallback title instead.
        return if (first.isBlank()) "课表导入" else "$first 等 ${draft.courses.size} 门课".take(MaxTitleChars)
    }

    private fun summaryOf(draft: ImportDraft): String {
        val parts = buildList {
            add(draft.source.label)
            add("${draft.totalWeeks} 周")
            draft.term?.let { add(it) }
            // Parts are joined with a middle dot: source label, week count, the term if present,
            // and a placeholder count only when it is positive.
            if (draft.placeholderCount > 0) add("${draft.placeholderCount} 门占位")
        }
        return parts.joinToString(" · ").take(MaxSummaryChars)
    }

    private fun writeEntries(entries: List<ImportHistoryEntry>): String {
        return ImportJson.write(
            linkedMapOf(
                "version" to 1,
                "entries" to entries.map {
                    linkedMapOf(
                        "id" to it.id,
                        "taskId" to it.taskId,
                        "createdAt" to it.createdAt,
                        "title" to it.title,
                        "source" to it.source,
                        "term" to it.term,
                        "courseCount" to it.courseCount,
                        "totalWeeks" to it.totalWeeks,
                        "payload" to it.payload,
                        "summary" to it.summary,
                    )
                },
            ),
        )
    }

    private fun readEntries(raw: String): List<ImportHistoryEntry> {
        val root = ImportJson.parseObject(raw)
        // A missing or non-list entries field reads as no entries, and items that asObject rejects
        // are skipped.
        val list = root["entries"] as? List<*> ?: emptyList<Any>()
        return list.mapNotNull { item ->
            val obj = asObject(item) ?: return@mapNotNull null
            // createdAt is accepted as a Long or an int-sized number, other absent fields take the
            // defaults shown, and entries with a blank payload are dropped below.
            ImportHistoryEntry(
                id = strOf(obj, "id").orEmpty(),
                taskId = strOf(obj, "taskId").orEmpty(),
                createdAt = (obj["createdAt"] as? Long) ?: intOf(obj, "createdAt")?.toLong() ?: 0L,
                title = strOf(obj, "title").orEmpty().take(MaxTitleChars),
                source = strOf(obj, "source").orEmpty(),
                term = strOf(obj, "term"),
                courseCount = intOf(obj, "courseCount") ?: 0,
                totalWeeks = intOf(obj, "totalWeeks") ?: 22,
                payload = strOf(obj, "payload").orEmpty(),
                summary = strOf(obj, "summary").orEmpty().take(MaxSummaryChars),
            )
        }.filter { it.payload.isNotBlank() }
    }

    companion object {
        const val FileName = "import_history.json"
        const val MaxEntries = 10
        const val MaxFileBytes = 2L * 1024L * 1024L
        const val MaxTitleChars = 120
        const val MaxSummaryChars = 300
        const val MergeWindowMillis = 10_000L
    }
}
