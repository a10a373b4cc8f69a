package com.cyrovio.schedule.core.data.study

/**
 * 笔记分区（段落）。
 */
data class NoteSection(
    val id: String,
    val heading: String,
    val body: String = "",
    /** 是否折叠收起 */
    val collapsed: Boolean = false,
) {
    /** 分区内容字数（按字符计）。 */
    val wordCount: Int get() = body.length
}
