/*
 * Pairs a course point with its chapter's id and title.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtCoursePoint

data class XxtPendingItem(
    val chapterId: String,
    val chapterTitle: String,
    val point: XxtCoursePoint,
)
