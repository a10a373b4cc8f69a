/*
 * Sorts tag and count pairs by count, highest first, so (x, 5) comes before (y, 2).
 */
package com.cyrovio.schedule.core.data.social

class HotTagsCountComparator<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as Pair<String, Int>
    b as Pair<String, Int>
    return compareValues<Int>(b.second, a.second)
  }
}
