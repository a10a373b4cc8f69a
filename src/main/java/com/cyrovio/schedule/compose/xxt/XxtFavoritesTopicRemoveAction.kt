/*
 * Binds one notice item to the topic remove callback, giving an action that takes no arguments and
 * calls it.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

private class XxtFavoritesTopicRemoveAction(
    private val onRemoveTopic: (XxtNoticeItem) -> Unit,
    private val topic: XxtNoticeItem
) : () -> Unit {
    override fun invoke() = onRemoveTopic(topic)
}
