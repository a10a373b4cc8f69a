/*
 * Breaks base ties by the pair's first string in ascending order, so tied tags are listed in
 * natural String order.
 */
package com.cyrovio.schedule.core.data.social

class HotTagsNameComparator<T>(
  private val base: Comparator<T>,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = base.compare(a, b)
    if (c != 0) return c
    a as Pair<String, Int>
    b as Pair<String, Int>
    return compareValues<String>(a.first, b.first)
  }
}
