/*
 * After base returns zero, the higher hotScore sorts first, and both scores are computed from
 * engine.now during that compare call.
 */
package com.cyrovio.schedule.core.data.social

class FeedHotThenComparator2<T>(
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
