/*
 * Keeps one app-wide, in-memory list of recent search queries, newest first. Compose can observe
 * the list, and it is lost when the process ends.
 */
package com.cyrovio.schedule.compose.search

import androidx.compose.runtime.mutableStateListOf

/**
 * 最近搜索：内存中去重列表，最多保留 [LIMIT] 条（最新在前），不持久化。
 */
object SearchRecentQueries {
    private const val LIMIT = 8

    /** Compose 可观察的历史列表。 */
    private val entries = mutableStateListOf<String>()

    /** 当前列表，最新在前。只读；Compose 内访问会建立订阅。 */
    val items: List<String>
        get() = entries

    /** 记录 [raw] 到历史（trim + 去重 + 顶部插入 + 裁剪到 [LIMIT]）。空串忽略。 */
    fun record(raw: String) {
        val query = raw.trim()
        if (query.isEmpty()) return
        // The match ignores case, so recording " math " after "Math" removes the old entry, and
        // the new spelling goes to the top.
        val existing = entries.indexOfFirst { it.equals(query, ignoreCase = true) }
        if (existing >= 0) entries.removeAt(existing)
        entries.add(0, query)
        while (entries.size > LIMIT) entries.removeAt(entries.lastIndex)
    }

    /** 清空全部历史。 */
    fun clear() {
        entries.clear()
    }
}
