package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.model.Exam

class ExamModelNullsFirstTimeComparator<T> : java.util.Comparator<T> {
    /**
     * Same ascending examTime order as ExamModelTimeComparator, with null times first.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Exam).examTime, (b as Exam).examTime)
}
