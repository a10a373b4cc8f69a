/*
 * Turns a per-item content-type function into an index-based one by looking up each index in the
 * list.
 */
package com.cyrovio.schedule.compose.life2

private class CampusContentType19(
    private val contentType: (@JvmSuppressWildcards Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
