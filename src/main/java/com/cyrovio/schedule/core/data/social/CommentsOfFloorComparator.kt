/*
 * Orders elements cast to BoardComment by floor, so floor 1 comes before floor 2.
 */
package com.cyrovio.schedule.core.data.social

class CommentsOfFloorComparator<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardComment
    b as BoardComment
    return compareValues<Int>(a.floor, b.floor)
  }
}
