/*
 * A key function that ignores its argument and yields null for every item.
 */
package com.cyrovio.schedule.compose

/** 列表条目的默认值：对任意条目都返回 null。 */
object JwAnnouncementsDefaultKey : (Any?) -> Void? {
    override operator fun invoke(item: Any?) = null
}
