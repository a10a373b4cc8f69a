/*
 * Immutable snapshot of the course list: briefs, a loading flag, an optional error message, and
 * progress keyed by id.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtCourseBrief

data class XxtBrushListUiState(
    val briefs: List<XxtCourseBrief> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val progress: Map<String, XxtCourseProgressUi> = emptyMap(),
)
