/*
 * Sorts training plan courses so that those with a non-empty completion come first.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.JwApi
import kotlin.comparisons.compareValues

// 已有修读状态的课程排在前面
internal class TrainingCourseCompletionComparator : Comparator<JwApi.TrainingPlanCourse> {
    /**
     * The arguments are swapped so true ranks before false, and ties return 0.
     */
    override fun compare(o1: JwApi.TrainingPlanCourse, o2: JwApi.TrainingPlanCourse): Int =
        compareValues(o2.completion.isNotEmpty(), o1.completion.isNotEmpty())
}
