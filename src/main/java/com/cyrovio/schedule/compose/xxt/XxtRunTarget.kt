/*
 * Immutable bundle of optional chapter data and a notice; each field defaults to null or an empty
 * list.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtCourseChapter

private class XxtRunTarget(
    val chapter: XxtCourseChapter? = null,
    val path: List<XxtCourseChapter> = emptyList(),
    val needPoints: XxtCourseChapter? = null,
    val notice: String? = null,
)
