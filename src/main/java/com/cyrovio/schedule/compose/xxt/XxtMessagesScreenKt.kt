/*
 * Provides the messages screen's loading list item.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.xxt.XxtAggregator
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

/**
 * XxtMessagesScreen 的私有辅助。
 */
private const val LOADING_MESSAGES = "正在获取消息…"

/**
 * Shown through XxtLoadingBlock inside a lazy list item.
 */
private val loadingMessages: @Composable LazyItemScope.() -> Unit = {
    XxtLoadingBlock(LOADING_MESSAGES)
}

/** 展开后卡片上「查看详情」的去向；由 [XxtMessagesScreen] 提供。 */
internal val LocalXxtOpenNotice = compositionLocalOf<((XxtNoticeItem) -> Unit)?> { null }

/** 收件箱：未读在前；点卡片展开正文并标为已读。 */
@Composable
fun XxtMessagesScreen(
    state: XxtUiState,
    onRefresh: () -> Unit,
    onMarkRead: (String) -> Unit,
    onOpenMessage: (XxtNoticeItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val now = rememberXxtNow()
    val expandedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val locallyReadKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val shown = XxtAggregator.sortNotices(state.notices).sortedBy { !isUnread(locallyReadKeys, it) }
    val rowContent = XxtMessagesItemContent(shown, now, onMarkRead, expandedKeys, locallyReadKeys)
    CompositionLocalProvider(LocalXxtOpenNotice provides onOpenMessage) {
        XxtScreenFrame(modifier) {
            XxtRefreshBox(loading = state.refreshing, onRefresh = onRefresh) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = xxtListBottomPadding()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    state.noticesError?.let { e -> item(key = "msg-error") { XxtDetailInlineError(e, onRefresh) } }
                    when {
                        state.noticesLoading && shown.isEmpty() -> item(key = "msg-loading", content = loadingMessages)
                        shown.isEmpty() -> item(key = "msg-empty") {
                            XxtMessageBlock(XxtGlyph.Notice, "收件箱是空的", "老师与系统发来的消息会出现在这里。", DsColor.textHelper)
                        }
                        else -> items(
                            count = shown.size,
                            key = XxtMessagesKeyFunction({ i, n -> "msg-$i-${xxtNoticeKey(n)}" }, shown),
                            contentType = XxtMessagesContentType(shown),
                        ) { i -> rowContent(this, i) }
                    }
                }
            }
        }
    }
}

internal fun xxtNoticeKey(item: XxtNoticeItem): String =
    item.id.ifBlank { XxtAggregator.noticeFingerprint(item) }

internal fun readExpandedKeys(expandedKeys: MutableState<Set<String>>): Set<String> = expandedKeys.value

/** 服务端未读、且本页还没点开过。 */
internal fun isUnread(locallyReadKeys: MutableState<Set<String>>, item: XxtNoticeItem): Boolean =
    !item.read && xxtNoticeKey(item) !in locallyReadKeys.value

/** 展开 / 收起；第一次展开未读消息时标为已读（本地立即生效，再通知服务端）。 */
internal fun toggleExpanded(
    expandedKeys: MutableState<Set<String>>,
    onMarkRead: (String) -> Unit,
    locallyReadKeys: MutableState<Set<String>>,
    notice: XxtNoticeItem,
) {
    val key = xxtNoticeKey(notice)
    val expanding = key !in expandedKeys.value
    expandedKeys.value = if (expanding) expandedKeys.value + key else expandedKeys.value - key
    if (expanding && isUnread(locallyReadKeys, notice)) {
        locallyReadKeys.value = locallyReadKeys.value + key
        if (notice.id.isNotBlank()) onMarkRead(notice.id)
    }
}

@Composable
internal fun XxtNoticeCard(notice: XxtNoticeItem, now: Long, expanded: Boolean, unread: Boolean, onToggle: () -> Unit) {
    val onOpen = LocalXxtOpenNotice.current
    val kind = when (notice.type.lowercase()) {
        "work" -> XxtNoticeKind.Work
        "exam" -> XxtNoticeKind.Exam
        "sign" -> XxtNoticeKind.Sign
        "course" -> XxtNoticeKind.Course
        "system" -> XxtNoticeKind.System
        else -> XxtNoticeKind.General
    }
    XxtCard(onClick = onToggle, tintBorder = if (unread) DsColor.primary else null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            XxtGlyphIcon(kind.glyph, if (unread) DsColor.primary else DsColor.textHelper, 18.dp)
            Spacer(Modifier.width(8.dp))
            DsText(xxtPlainText(notice.title).ifBlank { "(无标题)" }, DsType.rowTitle, Modifier.weight(1f), maxLines = 1)
            Spacer(Modifier.width(8.dp))
            DsBadge(if (unread) "未读" else kind.label, if (unread) DsBadgeKind.Primary else DsBadgeKind.Neutral)
        }
        Spacer(Modifier.height(4.dp))
        DsText(
            listOfNotNull(notice.courseName, XxtUiFormat.relative(notice.createdAtMillis, now)).joinToString(" · "),
            DsType.helper, maxLines = 1,
        )
        val body = xxtPlainText(notice.body)
        if (body.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            DsText(body, DsType.body.copy(color = DsColor.textBody), maxLines = if (expanded) Int.MAX_VALUE else 2)
        }
        if (expanded && onOpen != null) {
            Spacer(Modifier.height(8.dp))
            XxtActionPill(label = "查看详情", onClick = { onOpen(notice) }, tone = DsColor.primary)
        }
    }
}
