package com.cyrovio.schedule.core.data.importing

/** 一条导入历史：[payload] 为草稿 JSON，可据此恢复。 */
data class ImportHistoryEntry(
    val id: String,
    val taskId: String,
    val createdAt: Long,
    val title: String,
    val source: String,
    val term: String?,
    val courseCount: Int,
    val totalWeeks: Int,
    val payload: String,
    val summary: String,
)
