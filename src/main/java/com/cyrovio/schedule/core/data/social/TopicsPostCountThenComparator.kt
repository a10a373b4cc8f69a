/*
 * On a base tie, topics with more posts come first, so a postCount of 9 sorts before 4.
 */
package com.cyrovio.schedule.core.data.social

class TopicsPostCountThenComparator<T>(
  private val base: Comparator<T>,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = base.compare(a, b)
    if (c != 0) return c
    a as BoardTopic
    b as BoardTopic
    return compareValues<Int>(b.postCount, a.postCount)
  }
}
