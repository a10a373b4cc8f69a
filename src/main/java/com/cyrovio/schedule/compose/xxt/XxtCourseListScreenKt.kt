/*
 * Provides the course-list screen's loading item and a small 16 dp search glyph in the helper text
 * colour.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor

/**
 * XxtCourseListScreen 的私有辅助。
 */
private const val LOADING_COURSES = "正在获取课程列表…"

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
private val loadingCourses: @Composable LazyItemScope.() -> Unit = {
    XxtDetailLoading(LOADING_COURSES)
}

private val searchGlyph: @Composable () -> Unit = {
    XxtDetailGlyphIcon(
        XxtDetailGlyph.Search,
        color = DsColor.textHelper,
        size = 16.dp
    )
}
