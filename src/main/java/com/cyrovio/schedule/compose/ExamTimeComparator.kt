/*
 * Orders exam items by their examTime text, compared as strings, so an empty time sorts first.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.JwApi
import kotlin.comparisons.compareValues

/** 按考试时间升序排列。 */
class ExamTimeComparator<T> : Comparator<JwApi.ExamItem> {
    override fun compare(a: JwApi.ExamItem, b: JwApi.ExamItem): Int {
        return compareValues(a.examTime, b.examTime)
    }
}
