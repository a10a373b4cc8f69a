/*
 * Renders a discussion board from the threads it is handed: one remembered block filters, searches
 * and sorts them, and a few remembered totals feed the page badge, the stat header and the chip
 * counts. Every change to sort, filter, query, expansion, likes, pins, read marks, favorites and
 * replies leaves through callbacks; the only local state is the reply draft and reply target.
 * Tapping a card goes through onExpand, and only when opening also through onMarkRead. The
 * expanded thread shows a reply tree built by DiscussionBoard.buildTree and a composer whose send
 * calls onReply.
 */
package com.cyrovio.schedule.compose.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.DiscussionBoard
import com.cyrovio.schedule.core.data.study.DiscussionFilter
import com.cyrovio.schedule.core.data.study.DiscussionNode
import com.cyrovio.schedule.core.data.study.DiscussionSort
import com.cyrovio.schedule.core.data.study.DiscussionThread
import com.cyrovio.schedule.core.data.study.StudyText
import com.cyrovio.schedule.core.data.study.StudyTime
import java.time.LocalDateTime

/**
 * 讨论区页面：概况统计、搜索、课程筛选与未读/收藏/已解决筛选 chip、排序切换、主题列表。
 *
 *  - 排序：热门 / 最新 / 回复最多 / 未读优先。
 *  - 主题卡：置顶、未读数、作者、相对日期、课程、回复/点赞数、收藏状态。
 *  - 点主题 → 展开并标记已读；再次点击收起。
 *  - 展开后显示楼层回复树（点赞 / 置顶）与底部回复输入（onReply(threadId, text, replyTargetId)）。
 */
@Composable
fun DiscussionBoardScreen(
    state: StudyUiState,
    threads: List<DiscussionThread>,
    sort: DiscussionSort,
    filter: DiscussionFilter,
    query: String,
    expandedId: String?,
    now: LocalDateTime,
    onQueryChange: (String) -> Unit,
    onSortChange: (DiscussionSort) -> Unit,
    onFilterChange: (DiscussionFilter) -> Unit,
    onExpand: (String?) -> Unit,
    onLike: (threadId: String, postId: String) -> Unit,
    onPinPost: (threadId: String, postId: String) -> Unit,
    onMarkRead: (threadId: String) -> Unit,
    onReply: (threadId: String, body: String, replyTargetPostId: String?) -> Unit,
    onToggleFavorite: (threadId: String) -> Unit,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Kept once for the whole screen, not per thread, so text typed under one expanded thread is
    // still there after another thread is expanded; remember keeps it across recompositions only.
    var replyDraft by remember { mutableStateOf("") }
    // Null means the reply goes to the thread itself; the composer heading and the cancel button
    // both switch on this value.
    var replyTarget by remember { mutableStateOf<String?>(null) }
    // Recomputed only when the threads, sort, filter or query change. Filtering, search and sort run
    // here; an empty query yields no tokens and keeps every thread.
    val sorted = remember(threads, sort, filter, query) {
        // Tokens come from StudyText.queryTokens; when they are empty the search clause below
        // passes every thread.
        val tokens = StudyText.queryTokens(query)
        // All clauses must hold. A null course accepts any course. A thread counts as unread when
        // any post is newer than lastReadAt, or when it has any post at all and lastReadAt is
        // null, so a thread with no posts is never unread. Search runs over the title, the tags
        // and every post body joined with spaces.
        val searched = threads.filter { t ->
            (filter.course == null || t.courseName == filter.course) &&
                (!filter.onlyUnread || t.posts.any { p -> t.lastReadAt?.let { p.createdAt.isAfter(it) } ?: true }) &&
                (!filter.onlyFavorites || t.favorite) &&
                (!filter.onlyResolved || t.resolved) &&
                (tokens.isEmpty() || StudyText.matches(
                "${t.title} ${t.tags.joinToString(" ")} ${t.posts.joinToString(" ") { it.body }}",
                tokens,
            ))
        }
        // sortedWith is stable, so threads that tie on both keys keep the order of the incoming
        // list.
        when (sort) {
            // Pinned threads come first, because true sorts above false when descending. The rest
            // rank by replyCount * 3 + likeCount: 4 replies and 2 likes score 14, which beats 1
            // reply and 10 likes at 13.
            DiscussionSort.HOT -> searched.sortedWith(compareByDescending<DiscussionThread> { it.pinned }.thenByDescending { it.replyCount * 3 + it.likeCount })
            // Pinned threads come first, then the newest activity; a thread whose lastPost is null
            // falls back to its own createdAt.
            DiscussionSort.NEWEST -> searched.sortedWith(compareByDescending<DiscussionThread> { it.pinned }.thenByDescending { it.lastPost?.createdAt ?: it.createdAt })
            // Reply count decides first and pinning only breaks ties, so a pinned thread with few
            // replies can sink below unpinned ones.
            DiscussionSort.REPLY -> searched.sortedWith(compareByDescending<DiscussionThread> { it.replyCount }.thenByDescending { it.pinned })
            // Ranks by the number of unread posts under the same rule as the unread filter, so a
            // thread with a null lastReadAt counts all of its posts.
            DiscussionSort.UNREAD -> searched.sortedWith(compareByDescending<DiscussionThread> { th -> th.posts.count { p -> th.lastReadAt?.let { p.createdAt.isAfter(it) } ?: true } }.thenByDescending { it.pinned })
        }
    }
    // 课程 chip：「全部课程」+ 各主题的课程名（去空、去重、排序），附主题数
    val courseChips = remember(threads) {
        // The "__all__" sentinel stands for no course filter; the chip row's onSelect turns it
        // back into course = null. Blank course names get no chip, so those threads only show
        // under this chip. Each count rescans every thread once per course.
        listOf(StudyChip(key = "__all__", label = "全部课程")) +
            threads.map { it.courseName }.filter { it.isNotBlank() }.distinct().sorted().map { course ->
                StudyChip(key = course, label = course, count = threads.count { it.courseName == course })
            }
    }
    // 未读：lastReadAt 为空或发帖时间晚于 lastReadAt 的楼层
    val unreadTotal = remember(threads) { threads.sumOf { th -> th.posts.count { p -> th.lastReadAt?.let { p.createdAt.isAfter(it) } ?: true } } }
    // Both totals come from the per-thread counters, not from counting posts; the subtitle and the
    // stat header show the same replyTotal.
    val replyTotal = remember(threads) { threads.sumOf { it.replyCount } }
    val likeTotal = remember(threads) { threads.sumOf { it.likeCount } }
    // The unread badge appears only when the total is positive; at zero the page shows no badge.
    StudyPage(title = "讨论区", subtitle = "${threads.size} 个主题 · $replyTotal 条回复", onBack = onBack, modifier = modifier, badge = if (unreadTotal > 0) "$unreadTotal 未读" else null) {
        // The empty-state copy and onRetry are handed to StudyStateGate together with the board
        // content below.
        StudyStateGate(state = state, emptyTitle = "还没有讨论", emptyBody = "发起一个问题，或者去已有的主题里回复。", onRetry = onRetry) {
            // 未读 / 收藏 / 已解决三枚筛选 chip
            val filterChips = listOf(
                StudyChip(key = "__unread__", label = "只看未读", count = unreadTotal),
                StudyChip(key = "__fav__", label = "只看收藏", count = threads.count { it.favorite }),
                StudyChip(key = "__resolved__", label = "已解决", count = threads.count { it.resolved }),
            )
            // At most one chip is highlighted. If several flags were ever true at once, the order
            // here decides: unread wins over favorites, and favorites over resolved.
            val activeTag = when {
                filter.onlyUnread -> "__unread__"
                filter.onlyFavorites -> "__fav__"
                filter.onlyResolved -> "__resolved__"
                else -> "__all__"
            }
            Column {
                StudyStatHeader(
                    title = "讨论概况",
                    stats = listOf(
                        StudyMetric("主题", threads.size.toString(), tone = StudyTone.Primary),
                        StudyMetric("回复", replyTotal.toString(), tone = StudyTone.Neutral),
                        StudyMetric("点赞", likeTotal.toString(), tone = StudyTone.Warning),
                        StudyMetric("未读", unreadTotal.toString(), tone = if (unreadTotal > 0) StudyTone.Error else StudyTone.Success),
                    ),
                    subtitle = "置顶主题优先，未读会一直提醒你",
                )
                StudySectionSpacer()
                StudySearchField(value = query, onValueChange = onQueryChange, placeholder = "搜索主题、标签与回复内容")
                Spacer(Modifier.height(12.dp))
                // A null course maps to the "__all__" chip, and picking that chip writes null
                // back, so the two stay in step.
                StudyChipRow(chips = courseChips, selectedKey = filter.course ?: "__all__", onSelect = { key ->
                    onFilterChange(filter.copy(course = if (key == "__all__") null else key))
                })
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Tapping a chip flips its own flag and clears the other two, which keeps the
                    // three filters mutually exclusive; tapping the active chip turns it off.
                    // Unknown keys are ignored.
                    StudyChipRow(chips = filterChips, selectedKey = activeTag, onSelect = { key ->
                        when (key) {
                            "__unread__" -> onFilterChange(filter.copy(onlyUnread = !filter.onlyUnread, onlyFavorites = false, onlyResolved = false))
                            "__fav__" -> onFilterChange(filter.copy(onlyFavorites = !filter.onlyFavorites, onlyUnread = false, onlyResolved = false))
                            "__resolved__" -> onFilterChange(filter.copy(onlyResolved = !filter.onlyResolved, onlyUnread = false, onlyFavorites = false))
                            else -> Unit
                        }
                    }, modifier = Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
                // A tap at index i maps back through DiscussionSort.entries[i], so the labels list
                // must follow the order of entries. coerceAtLeast(0) turns an indexOf result of -1
                // into the first segment.
                StudySortBarRow(
                    options = listOf(DiscussionSort.HOT.label, DiscussionSort.NEWEST.label, DiscussionSort.REPLY.label, DiscussionSort.UNREAD.label),
                    selectedIndex = DiscussionSort.entries.indexOf(sort).coerceAtLeast(0),
                    onSelect = { onSortChange(DiscussionSort.entries[it]) },
                )
                StudySectionSpacer()
                // This message shows when the filters or search remove every thread, as distinct
                // from the gate's empty state for a board with no threads.
                if (sorted.isEmpty()) {
                    StudyEmptyState(title = "没有匹配的主题", body = "换个关键词或课程筛选看看。")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        sorted.forEach { th ->
                            val unread = th.posts.count { p -> th.lastReadAt?.let { p.createdAt.isAfter(it) } ?: true }
                            // expandedId holds one id, so at most one thread is open at a time;
                            // opening another collapses the first through onExpand.
                            val expanded = expandedId == th.id
                            // On a tap the card collapses with onExpand(null) if it is open.
                            // Otherwise it opens and marks the thread read, so reading is recorded
                            // only when a thread is opened.
                            StudyThreadCard(
                                thread = th,
                                unread = unread,
                                expanded = expanded,
                                now = now,
                                onClick = { if (expanded) onExpand(null) else { onExpand(th.id); onMarkRead(th.id) } },
                                onLike = { pid -> onLike(th.id, pid) },
                                onPinPost = { pid -> onPinPost(th.id, pid) },
                                onToggleFavorite = { onToggleFavorite(th.id) },
                            )
                            if (expanded) {
                                // 展开：楼层回复树 + 回复输入
                                Spacer(Modifier.height(8.dp))
                                StudySectionCard {
                                    StudySubhead(title = "楼层", trailing = "${th.posts.size} 条")
                                    Spacer(Modifier.height(6.dp))
                                    // A new DiscussionBoard is built from all threads and now on
                                    // every recomposition of the open card, and buildTree(th.id)
                                    // yields its nodes. The outer onLike and onPinPost already
                                    // take (threadId, postId), so they pass straight through.
                                    StudyReplyTree(nodes = DiscussionBoard(threads, now).buildTree(th.id), threadId = th.id, onLike = onLike, onPinPost = onPinPost)
                                    Spacer(Modifier.height(10.dp))
                                    // The heading reads "回复主题" while replyTarget is null and
                                    // "回复指定楼层" once a floor is chosen.
                                    StudySubhead(title = if (replyTarget == null) "回复主题" else "回复指定楼层")
                                    Spacer(Modifier.height(6.dp))
                                    StudyTextArea(
                                        value = replyDraft,
                                        onValueChange = { replyDraft = it },
                                        placeholder = "说点什么…",
                                        minHeight = 72.dp,
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // Send trims the draft, and a body that is blank after
                                        // trimming does nothing. The button is disabled while the
                                        // draft is blank, so a whitespace-only draft cannot be
                                        // sent. A successful send clears both the draft and the
                                        // target.
                                        StudyActionButton(
                                            label = "发送",
                                            onClick = {
                                                val body = replyDraft.trim()
                                                if (body.isNotBlank()) {
                                                    onReply(th.id, body, replyTarget)
                                                    replyDraft = ""
                                                    replyTarget = null
                                                }
                                            },
                                            enabled = replyDraft.isNotBlank(),
                                        )
                                        // Cancel clears only the target and keeps the typed draft,
                                        // which then goes to the thread itself.
                                        if (replyTarget != null) {
                                            StudyActionButton(label = "取消回复", onClick = { replyTarget = null })
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one thread summary: a title row with pin and unread badges, a meta line, a two-line
 * excerpt of the main post, and a footer with counts, the favorite badge and the expand hint. The
 * whole card is one click target.
 */
@Composable
private fun StudyThreadCard(
    thread: DiscussionThread,
    unread: Int,
    expanded: Boolean,
    now: LocalDateTime,
    onClick: () -> Unit,
    onLike: (String) -> Unit,
    onPinPost: (String) -> Unit,
    onToggleFavorite: () -> Unit,
) {
    val shape = RoundedCornerShape(DsRadius.card)
    // A faint primary border marks cards with unread posts; otherwise the standard glass border is
    // used.
    val borderColor = if (unread > 0) DsColor.primary.copy(alpha = 0.35f) else DsColor.glassBorder
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(DsColor.glassStrong)
            .border(DsElevation.hairline, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes the leftover width through weight, so the badges stay at the right
            // edge and long titles wrap to two lines.
            DsText(thread.title, DsType.rowTitle.copy(fontSize = 15.sp), modifier = Modifier.weight(1f), maxLines = 2)
            Spacer(Modifier.width(6.dp))
            if (thread.pinned) {
                DsBadge("置顶", DsBadgeKind.Warning)
                Spacer(Modifier.width(4.dp))
            }
            if (unread > 0) {
                DsBadge("$unread 未读", DsBadgeKind.Primary)
            }
        }
        Spacer(Modifier.height(4.dp))
        // relativeDay receives only the two dates, so the time of day plays no part. A blank
        // course name shows as "综合".
        DsText("${thread.author} · ${StudyTime.relativeDay(thread.createdAt.toLocalDate(), now.toLocalDate())} · ${thread.courseName.ifBlank { "综合" }}", DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
        // When mainPost is null the excerpt and its spacer are skipped entirely.
        thread.mainPost?.let { mainPost ->
            // 列表里只显示主楼正文的两行摘要
            Spacer(Modifier.height(7.dp))
            DsText(mainPost.body, DsType.helper, maxLines = 2)
        }
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText("${thread.replyCount} 回复 · ${thread.likeCount} 赞", DsType.badge.copy(color = DsColor.textHelper), modifier = Modifier.weight(1f), maxLines = 1)
            if (thread.favorite) { DsBadge("已收藏", DsBadgeKind.Info); Spacer(Modifier.width(6.dp)) }
            // Shows "收起" while the thread is expanded and "展开" otherwise.
            if (expanded) DsText("收起", DsType.badge.copy(color = DsColor.primary), maxLines = 1) else DsText("展开", DsType.badge.copy(color = DsColor.primary), maxLines = 1)
        }
    }
}

/**
 * 楼层回复树。每楼显示作者、时间、正文，右侧为点赞 / 置顶操作；子楼层按深度缩进（最多两级）。
 */
@Composable
private fun StudyReplyTree(nodes: List<DiscussionNode>, threadId: String, onLike: (String, String) -> Unit, onPinPost: (String, String) -> Unit, depth: Int = 0) {
    // Each node draws its own row and then recurses into its children at depth + 1. Indentation is
    // 14dp per level capped at depth 2, so depth 1 gets 14dp and depth 3 or more stays at 28dp,
    // level with depth 2.
    nodes.forEach { node ->
        Row(Modifier.fillMaxWidth().padding(start = (14 * depth.coerceAtMost(2)).dp, top = 6.dp, bottom = 2.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(node.post.author, DsType.badge.copy(color = DsColor.textTitle, fontWeight = FontWeight.W700), maxLines = 1)
                    Spacer(Modifier.width(6.dp))
                    DsText(StudyTime.formatDateTime(node.post.createdAt), DsType.badge.copy(color = DsColor.textPlaceholder, fontSize = DsType.sizeCaption), maxLines = 1)
                    if (node.post.pinned) { Spacer(Modifier.width(6.dp)); DsBadge("置顶", DsBadgeKind.Warning) }
                    if (node.post.edited) { Spacer(Modifier.width(6.dp)); DsBadge("已编辑", DsBadgeKind.Neutral) }
                }
                Spacer(Modifier.height(4.dp))
                DsText(node.post.body, DsType.body, maxLines = 8)
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // A filled heart and the error color mark posts liked by the viewer. Tapping sends
                // onLike either way, and the caller decides whether that adds or removes the like.
                DsText(
                    "${if (node.post.likedByMe) "♥ " else "♡ "}${node.post.likes}",
                    DsType.badge.copy(color = if (node.post.likedByMe) DsColor.errorText else DsColor.textHelper),
                    modifier = Modifier.clickable { onLike(threadId, node.post.id) },
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // The same onPinPost call serves both pin and unpin; only the label follows
                // node.post.pinned.
                DsText(if (node.post.pinned) "取消置顶" else "置顶", DsType.badge.copy(color = DsColor.textPlaceholder, fontSize = DsType.sizeCaption), modifier = Modifier.clickable { onPinPost(threadId, node.post.id) }, maxLines = 1)
            }
        }
        if (node.children.isNotEmpty()) StudyReplyTree(nodes = node.children, threadId = threadId, onLike = onLike, onPinPost = onPinPost, depth = depth + 1)
    }
}

/**
 * Lays the options out as equal-width segments and highlights the one at selectedIndex; an index
 * outside the list highlights nothing. A tap reports only the position.
 */
@Composable
private fun StudySortBarRow(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            val shape = RoundedCornerShape(DsRadius.sm)
            Box(
                modifier = Modifier.weight(1f).height(34.dp).clip(shape)
                    .background(if (selected) DsColor.primarySoft else DsColor.glass)
                    .border(1.dp, if (selected) DsColor.primary.copy(alpha = 0.5f) else DsColor.glassBorder, shape)
                    .clickable { onSelect(index) }, contentAlignment = Alignment.Center,
            ) { DsText(option, DsType.badge.copy(color = if (selected) DsColor.primary else DsColor.textHelper), maxLines = 1) }
        }
    }
}
