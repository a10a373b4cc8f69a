/*
 * Renders a scrollable list of signup events with a two-tab switch between all events and the
 * events the user has signed up for. Cards are grouped into sections in the declaration order of
 * SignupPhase. EventSignupScreen derives the signed list, its phase groups and the displayed list
 * from `events` through remember calls keyed on their inputs, and keeps the tab choice in local
 * state. It then shows loading, error, empty or list content in that priority. Each
 * SignupEventCard reports button presses back through onSignUp or onCancel with its own event, and
 * EventTabButton draws one tab.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/**
 * 活动报名页：活动卡片(标题/时间/地点/主办/状态徽标/名额) + 报名按钮。
 * 状态靠 [DsBadge]，已结束/已满时报名按钮禁用。
 */
@Composable
fun EventSignupScreen(
    events: List<SignupEvent>,
    onSignUp: (SignupEvent) -> Unit,
    onCancel: (SignupEvent) -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // The tab choice lives only in this composition, so it starts as "all events" whenever the
    // screen enters composition again.
    var showMine by remember { mutableStateOf(false) }
    val bottomPadding = DsInset.bottomFloatingPadding(16.dp)
    // Recomputed only when `events` changes by equality, so recompositions caused by tab clicks
    // reuse the same filtered list.
    val mine = remember(events) { events.filter { it.signed } }
    // groupBy keeps the incoming order of events inside each phase, so cards within a section
    // follow the order of `events`.
    val mineGroups = remember(mine) { mine.groupBy { it.phase } }
    // When showMine is true the grouping below reads mineGroups directly, so this value only
    // matters on the "all events" tab.
    val displayed = remember(events, showMine) { if (showMine) mine else events }
    // onBack is wrapped in a lambda that is never null, so the scaffold always receives a back
    // action; with a null onBack, pressing it does nothing.
    LifeScreenScaffold(
        title = "活动报名",
        subtitle = "共 ${events.size} 个活动 · 已报名 ${mine.size} 个",
        onBack = { onBack?.invoke() },
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // Loading is checked before the error, so if isLoading is true and errorMessage is set
            // at the same time, only the loading state shows.
            when {
                isLoading -> {
                    LifeLoadingState(message = "正在加载活动列表…")
                    Spacer(Modifier.height(bottomPadding))
                }
                // Any non-null message shows the error state, even when isLoading is false and
                // events is non-empty.
                errorMessage != null -> {
                    LifeErrorState("加载活动失败", errorMessage, onRetry = onRetry)
                    Spacer(Modifier.height(bottomPadding))
                }
                else -> {
                    // “全部活动 / 我的报名” Tab
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(DsColor.surface95.copy(alpha = 0.55f))
                            .padding(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both tabs take weight 1f, so they split the row width evenly whatever
                        // their titles and counts.
                        EventTabButton(
                            title = "全部活动",
                            count = events.size,
                            active = !showMine,
                            modifier = Modifier.weight(1f),
                            onClick = { showMine = false },
                        )
                        EventTabButton(
                            title = "我的报名",
                            count = mine.size,
                            active = showMine,
                            modifier = Modifier.weight(1f),
                            onClick = { showMine = true },
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // The empty check on `events` comes first, so with no events both tabs show
                    // "暂无活动" rather than the no-signup hint.
                    when {
                        events.isEmpty() -> LifeCard {
                            DsText(
                                text = "暂无活动",
                                style = DsType.helper.copy(color = DsColor.textHelper),
                            )
                        }
                        // This hint appears only on the "my signups" tab when events exist but
                        // none has signed set.
                        showMine && mine.isEmpty() -> LifeCard {
                            DsText(
                                text = "暂无报名记录，去「全部活动」查看并报名吧",
                                style = DsType.helper.copy(color = DsColor.textHelper),
                            )
                        }
                        else -> {
                            // 按阶段分组展示
                            val groups = if (showMine) mineGroups else displayed.groupBy { it.phase }
                            // Iterating SignupPhase.entries rather than the map fixes the section
                            // order to the enum order. Every event still appears, because every
                            // group key is one of these entries.
                            SignupPhase.entries.forEach { phase ->
                                val group = groups[phase].orEmpty()
                                // Phases with no events get no header, so the screen never shows a
                                // section with "共 0 个".
                                if (group.isNotEmpty()) {
                                    LifeSectionHeader(
                                        title = phase.label,
                                        trailing = "共 ${group.size} 个",
                                    )
                                    group.forEach { item ->
                                        SignupEventCard(
                                            event = item,
                                            onSignUp = { onSignUp(item) },
                                            onCancel = { onCancel(item) },
                                        )
                                        // The gap follows every card, including the last one in a
                                        // section, so the next section header starts 8.dp below
                                        // it.
                                        Spacer(Modifier.height(8.dp))
                                    }
                                }
                            }
                        }
                    }
                    // The same bottom spacer ends the loading, error and list branches, so each
                    // state leaves equal room under its content.
                    Spacer(Modifier.height(bottomPadding))
                }
            }
        }
    }
}

/**
 * The active tab gets the surface95 background, primary colour and W700 weight. The inactive tab
 * is transparent with helper colours, and the whole rounded box is clickable.
 */
@Composable
private fun EventTabButton(
    title: String,
    count: Int,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val bg = if (active) DsColor.surface95 else Color.Transparent
    val fg = if (active) DsColor.primary else DsColor.textHelper
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(
                text = title,
                style = DsType.helper.copy(
                    color = fg,
                    fontWeight = if (active) FontWeight.W700 else FontWeight.W500,
                ),
                maxLines = 1,
            )
            Spacer(Modifier.width(5.dp))
            DsText(
                text = count.toString(),
                style = DsType.badge.copy(
                    color = if (active) DsColor.primary else DsColor.textPlaceholder,
                ),
                maxLines = 1,
            )
        }
    }
}

/**
 * Builds one card: the title with a status badge, a summary line, key-value rows, then a quota
 * line with the action button pushed to the right.
 */
@Composable
private fun SignupEventCard(
    event: SignupEvent,
    onSignUp: () -> Unit,
    onCancel: () -> Unit,
) {
    val ended = event.phase == SignupPhase.ENDED
    LifeCard {
        // 标题 + 状态
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        text = event.title,
                        style = DsType.body.copy(
                            color = DsColor.textTitle,
                            fontWeight = FontWeight.W700,
                        ),
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(6.dp))
                    when {
                        // signed is tested first, so a signed-up event that is also full shows
                        // only the "已报名" badge. When neither flag is set, no badge is drawn.
                        event.signed -> DsBadge("已报名", DsBadgeKind.Success)
                        event.full -> DsBadge("名额已满", DsBadgeKind.Error)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The summary falls back to the organizer when the description is empty, so the
                // organizer can appear both here and in the 主办 row.
                DsText(
                    text = event.description.ifEmpty { event.organizer },
                    style = DsType.helper,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        DsDivider(indent = 0.dp)
        Spacer(Modifier.height(6.dp))
        LifeKeyValueRow("时间", event.time.ifEmpty { "待定" })
        LifeKeyValueRow("地点", event.location.ifEmpty { "待定" })
        LifeKeyValueRow("主办", event.organizer.ifEmpty { "未提供" })
        // Unlike time, location and organizer, which show placeholders when empty, the deadline
        // row is left out entirely when there is no deadline.
        if (event.deadline.isNotEmpty()) LifeKeyValueRow("截止", event.deadline)
        Spacer(Modifier.height(8.dp))
        // 名额 + 按钮
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot is error-coloured when full and success-coloured otherwise, matching the
            // "名额已满" badge.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (event.full) DsColor.error else DsColor.success),
            )
            Spacer(Modifier.width(6.dp))
            // For example, signedCount 18, capacity 20 and not full gives "名额 18/20 · 剩余 2" when
            // remaining is 2. Capacity 0 gives "名额 18/不限" with no remaining part.
            DsText(
                text = "名额 ${event.signedCount}/${if (event.capacity > 0) event.capacity else "不限"}" +
                    if (!event.full && event.capacity > 0) " · 剩余 ${event.remaining}" else "",
                style = DsType.badge.copy(color = DsColor.textBody),
                maxLines = 1,
            )
            // The weighted spacer takes the leftover width, so the button stays at the right edge
            // however long the quota text is.
            Spacer(Modifier.weight(1f))
            // A signed user can cancel in any phase except ENDED, even when the event is full.
            if (event.signed) {
                // 已报名：取消报名
                LifeActionButton(
                    text = "取消报名",
                    onClick = onCancel,
                    enabled = !ended,
                    tone = LifeButtonTone.Neutral,
                )
            } else {
                // The label checks ended before full. Enabled and filled share one condition, so
                // an ended or full event always shows an unfilled, disabled button.
                LifeActionButton(
                    text = when {
                        ended -> "已结束"
                        event.full -> "名额已满"
                        else -> "立即报名"
                    },
                    onClick = onSignUp,
                    enabled = !ended && !event.full,
                    filled = !ended && !event.full,
                )
            }
        }
    }
}
