package com.cyrovio.schedule.core.data.study

/**
 * 笔记目录条目（用于展示笔记内分区目录）。
 *
 * id 对应唯一分区，heading/字数用于目录展示。
 */
data class OutlineEntry(
    val id: String,
    val heading: String,
    val wordCount: Int,
    val collapsed: Boolean,
)
