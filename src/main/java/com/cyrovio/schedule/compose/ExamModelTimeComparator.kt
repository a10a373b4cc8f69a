/*
 * Sorts items, cast to Exam, by ascending examTime; compareValues puts null times first.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.model.Exam

class ExamModelTimeComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Exam).examTime, (b as Exam).examTime)
}
