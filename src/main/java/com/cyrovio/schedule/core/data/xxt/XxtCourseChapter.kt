package com.cyrovio.schedule.core.data.xxt

/**
 * 章节/目录树节点。
 */
data class XxtCourseChapter(
    val chapterId: String,
    val title: String,
    val knowledgeId: String,
    val index: Int,
    val label: String,
    val layer: Int,
    val parentNodeId: String,
    val jobCount: Int,
    val totalJobCount: Int = 0,
    val children: List<XxtCourseChapter> = emptyList(),
)
