/*
 * Lists the kinds of searchable documents, each with a raw key and a display label.
 */
package com.cyrovio.schedule.core.domain.search

enum class SearchDocType(
    val raw: String,
    val label: String
) {
    COURSE("course", "课程"),
    EVENT("event", "日程"),
    EXAM("exam", "考试"),
    ROOM("room", "教室"),
    SETTING("setting", "设置");

    companion object {
        fun fromRaw(value: String): SearchDocType? {
            val query = value.trim()
            if (query.isEmpty()) return null
            // Raw keys match ignoring case, while labels must match exactly; the first entry that
            // matches wins.
            return entries.firstOrNull { type ->
                type.raw.equals(query, ignoreCase = true) || type.label == query
            }
        }
    }
}
