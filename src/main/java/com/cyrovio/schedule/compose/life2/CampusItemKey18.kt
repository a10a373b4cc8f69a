/*
 * Maps a list index to its item's key by applying the key function to that item.
 */
package com.cyrovio.schedule.compose.life2

private class CampusItemKey18(
    private val key: (@JvmSuppressWildcards Any) -> Any,
    private val items: List<@JvmSuppressWildcards Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
