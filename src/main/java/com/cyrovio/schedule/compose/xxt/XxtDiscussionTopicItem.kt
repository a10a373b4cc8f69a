/*
 * Renders the topic at `index` in a lazy list as `XxtTopicRow`, with a remembered open action.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

@Composable
private fun LazyItemScope.XxtDiscussionTopicItem(
    index: Int,
    items: List<XxtNoticeItem>,
    now: Long,
    onMarkRead: (String) -> Unit,
    onOpenTopic: (XxtNoticeItem) -> Unit,
) {
    val topic = items[index]
    // Keyed on the topic and both callbacks, so recompositions reuse the action until one of them
    // changes.
    val openTopic = remember(topic, onMarkRead, onOpenTopic) {
        TopicOpenAction(topic, onMarkRead, onOpenTopic)
    }
    XxtTopicRow(topic, now, openTopic)
}
