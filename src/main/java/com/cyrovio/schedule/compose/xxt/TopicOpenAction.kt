/*
 * Click action for a topic row: it marks an unread topic with a non-blank id as read, then always
 * opens it.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

internal class TopicOpenAction(
    private val topic: XxtNoticeItem,
    private val onMarkRead: (String) -> Unit,
    private val onOpenTopic: (XxtNoticeItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!topic.read && topic.id.isNotBlank()) onMarkRead(topic.id)
        onOpenTopic(topic)
    }
}
