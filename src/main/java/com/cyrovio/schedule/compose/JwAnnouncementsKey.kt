/*
 * Adapts a per-item key function to an index lookup by calling key on items[index].
 */
package com.cyrovio.schedule.compose

class JwAnnouncementsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = key(items[index])
}
