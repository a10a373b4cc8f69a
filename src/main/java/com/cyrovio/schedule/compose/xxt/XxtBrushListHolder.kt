/*
 * Keeps a course list screen's Compose state in one place: the UI state, a counter, the visible
 * course ids and a progress map keyed by course id.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class XxtBrushListHolder {
    var state by mutableStateOf(XxtBrushListUiState())
    var briefsToken by mutableStateOf(0)
    var visibleCourseIds by mutableStateOf<List<String>>(emptyList())
    /**
     * Observable map, so per-entry updates recompose readers.
     */
    val progress = mutableStateMapOf<String, XxtCourseProgressUi>()
}
