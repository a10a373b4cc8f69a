/*
 * Sorts IndexedValue-wrapped imported courses so that names failing isValidCourseName come first;
 * any other element type throws ClassCastException.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.JwApi
import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/** 排序：课程名无效的课程排在前面 */
class InvalidNameFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aInvalid = !isValidCourseName((a as IndexedValue<JwApi.ImportedCourse>).value.name)
        val bInvalid = !isValidCourseName((b as IndexedValue<JwApi.ImportedCourse>).value.name)
        // The arguments are reversed because false sorts before true; ties return 0.
        return compareValues(bInvalid, aInvalid)
    }
}
