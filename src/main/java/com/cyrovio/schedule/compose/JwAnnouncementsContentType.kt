/*
 * Adapts a per-item content-type function to an index-based one by looking up items[index].
 */
package com.cyrovio.schedule.compose

class JwAnnouncementsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
