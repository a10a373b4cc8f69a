package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

@Composable
fun XxtDiscussionScreen(
    topics: List<XxtNoticeItem>,
    loading: Boolean = false,
    error: String? = null,
    onOpenTopic: (XxtNoticeItem) -> Unit,
    onRefresh: () -> Unit = {},
    onMarkRead: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val now = rememberXxtNow()
    // The selected filter is saved by its enum name.
    var filterName by rememberSaveable { mutableStateOf("All") }
    val filter = XxtTopicFilter.entries.firstOrNull { it.name == filterName } ?: XxtTopicFilter.All
    // Pinned first, then newest, then by id.
    val sortedTopics = topics.sortedWith(
        compareByDescending<XxtNoticeItem> { xxtTopicPinned(it) }
            .thenByDescending { it.createdAtMillis ?: Long.MIN_VALUE }
            .thenBy { it.id },
    )
    val pinnedCount = sortedTopics.count { xxtTopicPinned(it) }
    val unreadCount = sortedTopics.count { !it.read }
    val filteredTopics = sortedTopics.filter { topic ->
        when (filter) {
            XxtTopicFilter.All -> true
            XxtTopicFilter.Unread -> !topic.read
            XxtTopicFilter.Pinned -> xxtTopicPinned(topic)
        }
    }

    XxtScreenFrame(modifier = modifier) {
        XxtRefreshBox(loading = loading, onRefresh = onRefresh) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 10.dp,
                    end = 16.dp,
                    bottom = xxtListBottomPadding(),
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (error != null && topics.isNotEmpty()) {
                    item(key = "topics-inline-error") {
                        XxtDetailInlineError(message = error, onRetry = onRefresh)
                    }
                }
                if (loading && topics.isEmpty()) {
                    item(key = "topics-loading") { loadingTopicsPlaceholder() }
                } else if (error != null && topics.isEmpty()) {
                    item(key = "topics-error") { XxtDetailError(message = error, onRetry = onRefresh) }
                } else if (topics.isEmpty()) {
                    item(key = "topics-empty") {
                        XxtDetailEmpty(
                            glyph = XxtGlyph.Notice,
                            title = "暂无讨论主题",
                            body = "课程里有人发起讨论后会出现在这里；下拉可重新同步。",
                            actionLabel = "刷新",
                            onAction = onRefresh,
                        )
                    }
                } else {
                    item(key = "topics-summary") {
                        XxtTopicSummary(total = sortedTopics.size, unread = unreadCount, pinned = pinnedCount)
                    }
                    item(key = "topics-filter") {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            XxtTopicFilter.entries.forEach { item ->
                                XxtFilterChip(
                                    label = when (item) {
                                        XxtTopicFilter.All -> "${item.label} ${sortedTopics.size}"
                                        XxtTopicFilter.Unread -> "${item.label} $unreadCount"
                                        XxtTopicFilter.Pinned -> "${item.label} $pinnedCount"
                                    },
                                    selected = item == filter,
                                    onClick = { filterName = item.name },
                                )
                            }
                        }
                    }
                    if (filteredTopics.isEmpty()) {
                        item(key = "topics-filter-empty") {
                            XxtDetailEmpty(
                                glyph = XxtGlyph.Notice,
                                title = when (filter) {
                                    XxtTopicFilter.All -> "没有讨论主题"
                                    XxtTopicFilter.Unread -> "没有未读主题"
                                    XxtTopicFilter.Pinned -> "暂无置顶主题"
                                },
                                body = "切换上方的筛选查看其他主题。",
                            )
                        }
                    } else {
                        itemsIndexed(
                            items = filteredTopics,
                            key = { index, topic -> "topic-$index-${topic.id}-${topic.title}" },
                        ) { _, topic ->
                            XxtTopicRow(
                                topic = topic,
                                now = now,
                                onOpen = {
                                    onMarkRead(topic.id)
                                    onOpenTopic(topic)
                                },
                            )
                        }
                    }
                    item(key = "topics-footer") {
                        DsText(
                            text = "共 ${sortedTopics.size} 个主题 · 置顶 $pinnedCount 个 · 未读 $unreadCount 个。",
                            type = DsType.helper,
                            modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun XxtTopicSummary(total: Int, unread: Int, pinned: Int) {
    XxtCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(dsContinuousShape(14.dp))
                    .background(DsColor.primarySoft),
                contentAlignment = Alignment.Center,
            ) {
                XxtDetailGlyphIcon(
                    glyph = XxtDetailGlyph.Chat,
                    tint = DsColor.primary,
                    size = 22.dp,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    DsText(
                        text = total.toString(),
                        type = DsType.pageTitle.copy(color = DsColor.primary),
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    DsText(
                        text = "个讨论主题",
                        type = DsType.helper.copy(color = DsColor.textBody),
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                DsText(text = "未读 $unread · 置顶 $pinned", type = DsType.helper, maxLines = 1)
            }
            if (unread > 0) {
                DsBadge(text = "$unread 未读", kind = DsBadgeKind.Primary)
            }
        }
    }
}

@Composable
internal fun XxtTopicRow(topic: XxtNoticeItem, now: Long, onOpen: () -> Unit) {
    val haptic = rememberDsHaptic()
    val pinned = xxtTopicPinned(topic)
    val replies = xxtRawInt(topic.raw, TOPIC_REPLY_KEYS)
    val lastReplyAt = xxtRawTime(topic.raw, TOPIC_LAST_REPLY_KEYS)
    val referenceTime = lastReplyAt ?: topic.createdAtMillis
    val author = xxtRawText(topic.raw, TOPIC_AUTHOR_KEYS) ?: topic.courseName.orEmpty()
    val snippet = xxtPlainText(topic.body).lineSequence().firstOrNull()?.trim().orEmpty()

    XxtCard(modifier = Modifier.fillMaxWidth(), onClick = {
        haptic(DsHapticType.VirtualKey)
        onOpen()
    }, tintBorder = if (pinned) DsColor.warning else null) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(dsContinuousShape(13.dp))
                    .background((if (pinned) DsColor.warning else DsColor.primary).copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center,
            ) {
                XxtDetailGlyphIcon(
                    glyph = XxtDetailGlyph.Chat,
                    tint = if (pinned) DsColor.warning else DsColor.primary,
                    size = 19.dp,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        text = topic.title.ifBlank { "(无标题主题)" },
                        type = DsType.rowTitle,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (!topic.read) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(DsShapes.pill)
                                .background(DsColor.primary),
                        )
                    }
                }
                if (snippet.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    DsText(
                        text = snippet,
                        type = DsType.helper,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (pinned) {
                        DsBadge(text = "置顶", kind = DsBadgeKind.Warning)
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    DsText(
                        text = author.ifBlank { "匿名同学" },
                        type = DsType.sectionHeader.copy(color = DsColor.textBody),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    DsText(
                        text = "· $replies 回复",
                        type = DsType.sectionHeader,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    DsText(
                        text = XxtUiFormat.relative(referenceTime, now),
                        type = DsType.sectionHeader,
                        maxLines = 1,
                    )
                }
            }
            Spacer(modifier = Modifier.width(6.dp))
            XxtGlyphIcon(
                glyph = XxtGlyph.ChevronRight,
                tint = DsColor.textHelper,
                size = 15.dp,
            )
        }
    }
}

private val TOPIC_REPLY_KEYS = listOf(
    "replyCount", "replyNum", "commentCount", "replyTotal", "replies", "messageCount", "count",
)

private val TOPIC_LAST_REPLY_KEYS = listOf(
    "lastReplyAt", "lastReplyTime", "lastUpdateTime", "updateTime", "replyTime", "lastReply",
)

private val TOPIC_AUTHOR_KEYS = listOf(
    "author", "authorName", "creatorName", "userName", "nickname", "nickName", "poster", "senderName",
)

private val TOPIC_PINNED_KEYS = listOf(
    "isTop", "top", "pinned", "isPinned", "sticky", "isEssence", "topped",
)

private fun xxtTopicPinned(topic: XxtNoticeItem): Boolean =
    xxtRawBoolean(topic.raw, TOPIC_PINNED_KEYS) ?: false
