package com.cyrovio.schedule.core.data.study

/** 段落索引查询，未找到时返回 -1。 */
fun StudyNote.sectionIndex(sectionId: String): Int =
    sections.indexOfFirst { it.id == sectionId }

/** 笔记是否为空（无分区且全文为空白）。 */
fun StudyNote.isEmpty(): Boolean =
    sections.isEmpty() && fullText().isBlank()
