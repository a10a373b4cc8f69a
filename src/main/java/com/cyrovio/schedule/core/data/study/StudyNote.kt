package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

/** 一份笔记 */
data class StudyNote(
    val id: String,
    val title: String,
    val courseName: String = "",
    val sections: List<NoteSection> = emptyList(),
    val tags: List<String> = emptyList(),
    val linkedMaterialIds: List<String> = emptyList(),
    val favorite: Boolean = false,
    val pinned: Boolean = false,
    val colorIndex: Int = 0,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime,
) {
    /** 全文拼接 */
    fun fullText(): String = sections.joinToString("\n\n") { it.body }
    /** 总字数 */
    val wordCount: Int get() = sections.sumOf { it.wordCount }
    /** 大纲项 */
    fun outline(): List<OutlineEntry> = sections.map { s -> OutlineEntry(s.id, s.heading, s.wordCount, s.collapsed) }
}
