/*
 * Groups tag strings by their own value, so each distinct tag string forms exactly one group.
 */
package com.cyrovio.schedule.core.data.social

class HotTagsGrouping(
  private val source: Iterable<String>,
) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = source.iterator()
  override fun keyOf(element: String): String = element
}
