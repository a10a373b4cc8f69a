/*
 * Sorts elements, cast to BoardComment, by ascending floor, so the lowest floor comes first.
 */
package com.cyrovio.schedule.core.data.social

class BuildViewTreeFloorComparator<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardComment
    b as BoardComment
    return compareValues<Int>(a.floor, b.floor)
  }
}
