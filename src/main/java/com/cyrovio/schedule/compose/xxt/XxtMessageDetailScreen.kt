/*
 * Renders the detail page for one notice: a top bar, then a loading, error or not-found
 * placeholder when no notice is present, otherwise a scrolling body with a sender and time hero,
 * metadata, collapsible text, attachments, an optional share link and a pinned mark-as-read bar.
 * XxtMessageDetailScreen picks which state to show and fills in a missing sender and empty
 * attachments from the notice's raw payload before passing everything to XxtMessageDetailBody. The
 * body keeps one piece of local state, the expanded flag. Marking as read goes to the caller
 * through onMarkRead; notice.read is never changed here, so the bar only updates when the caller
 * supplies a new notice.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.core.data.xxt.XxtAttachment
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

/**
 * Lines shown while the body is collapsed, and also the newline count that makes it expandable: 6
 * newlines means 7 lines, so it qualifies, while 5 newlines (6 lines) does not unless the length
 * rule applies.
 */
private const val MESSAGE_COLLAPSED_LINES = 6

/**
 * The caller owns loading, error and the notice itself; this composable only chooses a layout and
 * forwards the callbacks.
 */
@Composable
fun XxtMessageDetailScreen(
    notice: XxtNoticeItem?,
    loading: Boolean = false,
    error: String? = null,
    onMarkRead: (String) -> Unit,
    sender: String? = null,
    attachments: List<XxtAttachment> = emptyList(),
    onOpenWeb: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // One time reference is read here and passed down, so the hero's relative timestamp is
    // computed against it rather than read inside each item.
    val now = rememberXxtNow()
    XxtScreenFrame(modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            // A null or blank course name gives a null subtitle instead of an empty string.
            XxtDetailTopBar(
                title = "通知详情",
                subtitle = notice?.courseName?.takeIf { it.isNotBlank() },
            )

            // The branch order matters: loading and error only replace the page when there is no
            // notice. With loading=true and a notice already present, the body stays visible. A
            // non-null error with a notice becomes an inline banner in the body. When a sender is
            // given it takes priority; an empty attachments list falls back to parsing the raw
            // payload.
            when {
                loading && notice == null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    XxtDetailLoading("正在获取通知详情…", Modifier.padding(16.dp))
                }
                error != null && notice == null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    XxtDetailError(error, onRetry, Modifier.padding(16.dp))
                }
                // Reached only when there is no notice, loading is false and error is null. The
                // not-found placeholder reuses onRetry as its reload action.
                notice == null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    XxtDetailEmpty(
                        glyph = XxtGlyph.Notice,
                        title = "通知不存在",
                        message = "该通知可能已被撤回，或链接已失效。",
                        actionLabel = "重新加载",
                        onAction = onRetry,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                else -> XxtMessageDetailBody(
                    notice = notice,
                    now = now,
                    error = error,
                    // Fall back to the sender in the raw payload, then to the course name.
                    sender = sender ?: xxtRawSender(notice.raw) ?: notice.courseName,
                    attachments = attachments.ifEmpty { xxtRawAttachments(notice.raw) },
                    onMarkRead = onMarkRead,
                    onOpenWeb = onOpenWeb,
                    onRetry = onRetry,
                )
            }
        }
    }
}

@Composable
private fun XxtMessageDetailBody(
    notice: XxtNoticeItem,
    now: Long,
    error: String?,
    sender: String?,
    attachments: List<XxtAttachment>,
    onMarkRead: (String) -> Unit,
    onOpenWeb: (String) -> Unit,
    onRetry: () -> Unit,
) {
    // Keyed on notice.id, so switching to another notice resets the body to collapsed.
    // Recompositions for the same notice keep the flag.
    var expanded by remember(notice.id) { mutableStateOf(false) }
    // Both the title and the body pass through xxtPlainText. The blank checks and the expandable
    // test below run on these processed strings, not on the raw fields.
    val title = xxtPlainText(notice.title)
    val body = xxtPlainText(notice.body)
    // A blank action URL counts as absent, which drops the share section entirely.
    val actionUrl = notice.actionUrl?.takeIf { it.isNotBlank() }

    // Rotates the chevron from 0 to 90 degrees over 180 ms. The value is read inside
    // graphicsLayer, so only the layer rotation changes.
    val chevronAngle by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = tween(180),
        label = "xxtMessageChevron",
    )
    // Example: a 300-character body with no newlines is expandable because its length is over 168.
    // Seven short lines (6 newlines) are also expandable. A 100-character body with 5 newlines is
    // not, so no toggle is shown.
    val expandable = body.count { it == '\n' } >= MESSAGE_COLLAPSED_LINES || body.length > 168

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height left after the bottom bar, which keeps the bar
        // pinned below the scrolling content.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This inline banner only appears when a notice exists, because the screen shows a
            // full-page error when the notice is null.
            if (error != null) {
                item(key = "notice-inline-error") { XxtDetailInlineError(error, onRetry) }
            }

            item(key = "notice-hero") {
                val senderName = sender?.takeIf { it.isNotBlank() }
                // listOfNotNull drops a missing sender or time before joining with " · ". With
                // only a time, the line is just the time. When both are missing the join is empty,
                // and ifBlank substitutes the unknown-sender text.
                val senderLine = listOfNotNull(
                    senderName,
                    XxtUiFormat.relative(notice.createdAtMillis, now),
                ).joinToString(" · ").ifBlank { "发件人与时间未知" }
                XxtDetailHero(
                    title = title.ifBlank { "(无标题通知)" },
                    subtitle = senderLine,
                    glyph = XxtDetailGlyph.Person,
                    accent = if (notice.read) null else DsColor.primary,
                    status = if (notice.read) "已读" else "未读",
                    statusKind = if (notice.read) DsBadgeKind.Neutral else DsBadgeKind.Primary,
                )
            }

            item(key = "notice-meta") {
                XxtDetailSection(title = "通知信息") {
                    // Missing sender, course and time are passed as empty strings rather than
                    // omitting the rows.
                    XxtDetailKeyValue("发件人", sender.orEmpty(), glyph = XxtDetailGlyph.Person)
                    XxtDetailKeyValue("类型", notice.type.ifBlank { "通知" }, glyph = XxtDetailGlyph.Chat)
                    XxtDetailKeyValue("所属课程", notice.courseName.orEmpty(), glyph = XxtDetailGlyph.Edit)
                    XxtDetailKeyValue(
                        "接收时间",
                        notice.createdAtMillis?.let(XxtUiFormat::dateTime).orEmpty(),
                        glyph = XxtDetailGlyph.Calendar,
                    )
                    XxtDetailKeyValue(
                        "阅读状态",
                        if (notice.read) "已读" else "未读",
                        glyph = XxtDetailGlyph.Star,
                        valueColor = if (notice.read) DsColor.textHelper else DsColor.primary,
                    )
                }
            }

            item(key = "notice-body") {
                // animateContentSize animates the section height when maxLines switches between
                // collapsed and expanded.
                XxtDetailSection(title = "通知正文", modifier = Modifier.animateContentSize()) {
                    if (body.isBlank()) {
                        DsText("这条通知没有正文内容。", style = DsType.helper)
                    } else {
                        // Collapsed text is cut at MESSAGE_COLLAPSED_LINES with an ellipsis.
                        // Expanding lifts the limit to Int.MAX_VALUE.
                        DsText(
                            text = body,
                            style = DsType.body.copy(color = DsColor.textBody),
                            maxLines = if (expanded) Int.MAX_VALUE else MESSAGE_COLLAPSED_LINES,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (expandable) {
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // This label and the chevron only show the current state. The pill
                                // below is the only part with a click handler.
                                DsText(
                                    text = if (expanded) "收起" else "展开全文",
                                    style = DsType.sectionHeader.copy(color = DsColor.primary),
                                )
                                Spacer(Modifier.width(4.dp))
                                Box(modifier = Modifier.graphicsLayer { rotationZ = chevronAngle }) {
                                    XxtGlyphIcon(XxtGlyph.ChevronRight, DsColor.primary, size = 13.dp)
                                }
                                Spacer(Modifier.weight(1f))
                                XxtActionPill(
                                    text = if (expanded) "收起" else "展开",
                                    onClick = { expanded = !expanded },
                                    accent = DsColor.primary,
                                )
                            }
                        }
                    }
                }
            }

            item(key = "notice-attachments") {
                XxtAttachmentList(
                    title = "通知附件",
                    attachments = attachments,
                    onOpen = { attachment ->
                        attachment.url.takeIf(String::isNotBlank)?.let(onOpenWeb)
                    },
                )
            }

            // Added only when actionUrl survived the blank check, so the "打开" pill always opens a
            // non-blank URL.
            if (actionUrl != null) {
                item(key = "notice-share") {
                    XxtDetailSection(title = "分享链接") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .clip(dsContinuousShape(11.dp))
                                    .background(DsColor.primarySoft),
                                contentAlignment = Alignment.Center,
                            ) {
                                XxtDetailGlyphIcon(
                                    glyph = XxtDetailGlyph.Share,
                                    color = DsColor.primary,
                                    size = 17.dp,
                                )
                            }
                            Spacer(Modifier.width(10.dp))
                            DsText(
                                text = actionUrl,
                                style = DsType.helper,
                                modifier = Modifier.weight(1f),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.width(8.dp))
                            XxtActionPill(
                                text = "打开",
                                onClick = { onOpenWeb(actionUrl) },
                                accent = DsColor.primary,
                            )
                        }
                    }
                }
            }

            // A trailing spacer item adds extra gap after the last section, on top of
            // contentPadding's bottom.
            item(key = "notice-footer") {
                Spacer(Modifier.height(8.dp))
            }
        }

        // Read once for this composition. The bar changes only when the caller recomposes with an
        // updated notice.
        val alreadyRead = notice.read
        // The button is disabled when the notice is already read or has a blank id. onPrimary
        // repeats the blank-id check, so onMarkRead is never called with a blank id.
        XxtBottomActionBar(
            primaryLabel = if (alreadyRead) "已读" else "标为已读",
            onPrimary = { if (notice.id.isNotBlank()) onMarkRead(notice.id) },
            primaryEnabled = !alreadyRead && notice.id.isNotBlank(),
            accent = if (alreadyRead) DsColor.textHelper else DsColor.primary,
            glyph = XxtDetailGlyph.Check,
            hint = if (alreadyRead) "这条通知已读过。" else "阅读后可把这条通知标记为已读。",
        )
    }
}
