/*
 * Groups posts by topicId, and every post whose topicId is null falls into one shared null-keyed
 * group.
 */
package com.cyrovio.schedule.core.data.social

class TopicsGrouping(
  private val source: Iterable<BoardPost>,
) : Grouping<BoardPost, String?> {
  override fun sourceIterator(): Iterator<BoardPost> = source.iterator()
  override fun keyOf(element: BoardPost): String? = element.topicId
}
