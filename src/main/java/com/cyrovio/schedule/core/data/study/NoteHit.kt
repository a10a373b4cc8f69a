package com.cyrovio.schedule.core.data.study

/**
 * 搜索命中结果。
 *
 * 包含命中的笔记、得分、关键词片段及所在分区（可为空）。
 */
data class NoteHit(
    val note: StudyNote,
    val score: Double,
    val snippet: String,
    val sectionId: String?,
)
