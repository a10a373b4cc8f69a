/*
 * Compares two grades by their index field only, giving ascending order.
 */
package com.cyrovio.schedule.core.data

import kotlin.comparisons.compareValues

/**
 * 成绩列表索引比较器：按 index 升序排列
 */
internal class GradeIndexComparator : Comparator<JwApi.Grade> {
    override fun compare(o1: JwApi.Grade, o2: JwApi.Grade) = compareValues(o1.index, o2.index)
}
