/*
 * Renders one course of a lazy list as a QueryCourseCard, looking it up by index in the items list
 * captured at construction.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

class ClassroomCourseItem(private val items: List<JwApi.ImportedCourse>, private val backdrop: Backdrop) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val course = items[index]
        QueryCourseCard(backdrop, course)
    }
}
