/*
 * Renders one course card for a lazy list item by looking up the item at the given index and
 * passing it, with the shared backdrop, to QueryCourseCard.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

class CourseItemContent(
    private val items: List<Any?>,
    private val backdrop: Backdrop,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every item must be a JwApi.ImportedCourse, or this cast throws.
        val course = items[index] as JwApi.ImportedCourse
        QueryCourseCard(backdrop, course)
    }
}
