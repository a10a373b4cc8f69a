/*
 * Sorts posts newest first by comparing b.createdAt against a.createdAt.
 */
package com.cyrovio.schedule.core.data.social

class MyPostsCreatedDescComparator<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardPost
    b as BoardPost
    return compareValues(b.createdAt, a.createdAt)
  }
}
