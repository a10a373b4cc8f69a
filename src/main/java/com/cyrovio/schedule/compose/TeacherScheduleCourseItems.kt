/*
 * Renders the course at a given index of a fixed list as a QueryCourseCard drawn over the shared
 * backdrop.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

private class TeacherScheduleCourseItems(
    private val items: List<JwApi.ImportedCourse>,
    private val backdrop: Backdrop
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws on an out-of-range index.
        val course = items[index]
        QueryCourseCard(backdrop, course)
    }
}
