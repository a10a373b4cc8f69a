/*
 * Breaks base ties by hotScore in descending order, scoring both posts against the engine's now
 * value at each comparison.
 */
package com.cyrovio.schedule.core.data.social

class FeedHotThenComparator1<T>(
  private val base: Comparator<T>,
  private val engine: BoardEngine,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = base.compare(a, b)
    if (c != 0) return c
    a as BoardPost
    b as BoardPost
    return compareValues<Double>(b.hotScore(engine.now), a.hotScore(engine.now))
  }
}
