/*
 * Builds a team-up listing screen: a header with counts, three rows of filter and sort chips, and
 * a list of post cards shown inside a load-state gate. TeamUpScreen keeps no state of its own. It
 * receives the current filter and sort and reports each change through callbacks that pass a new
 * TeamFilter copy or TeamSort, so the caller must feed the updated values back in. TeamUpCardView
 * draws one post. It picks the hint text and the action button from the card's host, member and
 * waitlist flags and its joinCheck result, and sends clicks upward as the card's postId.
 */
package com.cyrovio.schedule.compose.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.social.TeamFilter
import com.cyrovio.schedule.core.data.social.TeamKind
import com.cyrovio.schedule.core.data.social.TeamSort
import com.cyrovio.schedule.core.data.social.TeamStats
import com.cyrovio.schedule.core.data.social.TeamStatus
import com.cyrovio.schedule.core.data.social.TeamUpCard
import java.time.LocalDateTime

@Composable
fun TeamUpScreen(
    state: SocialUiState,
    cards: List<TeamUpCard>,
    stats: TeamStats,
    filter: TeamFilter,
    sort: TeamSort,
    onFilterChange: (TeamFilter) -> Unit,
    onSortChange: (TeamSort) -> Unit,
    onJoin: (String) -> Unit,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
    onBack: () -> Unit,
    now: LocalDateTime,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The approvals badge appears only when pendingRequests is above zero. For example, 3 becomes
    // "3 待审核", while 0 maps to null and no badge is passed.
    SocialPage(
        title = "组队",
        subtitle = "${stats.open} 个开放中 · ${stats.seatsLeft} 个余位",
        onBack = onBack,
        pendingApprovals = stats.pendingRequests.takeIf { it > 0 }?.let { "$it 待审核" },
        modifier = modifier,
        action = { SocialGhostButton("发起组队", onCreate) }
    ) {
        // The seats metric's caption is the soonest post's depart text relative to now, or an
        // empty string when stats.soonest is null.
        SocialMetricStrip(
            listOf(
                SocialMetric("开放中", "${stats.open}", "个", "共 ${stats.total} 个", SocialTone.Primary),
                SocialMetric("可加入", "${stats.joinable}", "个", "含候补", SocialTone.Success),
                SocialMetric("余位", "${stats.seatsLeft}", "席", stats.soonest?.departText(now).orEmpty(), SocialTone.Info)
            )
        )

        Spacer(Modifier.height(10.dp))
        // The "__all__" key matches no TeamKind, so firstOrNull returns null and the kind filter
        // is cleared. Kinds missing from byKind show a count of 0.
        SocialFilterChips(
            items = listOf(SocialChip("__all__", "全部", stats.total)) +
                TeamKind.entries.map { SocialChip(it.name, it.label, stats.byKind[it] ?: 0) },
            selected = filter.kind?.name ?: "__all__",
            onSelected = { key -> onFilterChange(filter.copy(kind = TeamKind.entries.firstOrNull { it.name == key })) }
        )
        Spacer(Modifier.height(8.dp))
        // The options in this row exclude each other. Picking one key sets its field and resets
        // the other two, so "budget" yields onlyJoinable=false, maxBudget=50 and
        // departWithinHours=null.
        SocialFilterChips(
            items = listOf(
                SocialChip("open", "只看可加入"),
                SocialChip("budget", "人均 ≤50"),
                SocialChip("soon", "24 小时内")
            ),
            selected = when {
                // The highlighted key is chosen in the order open, then budget, then soon. A
                // filter with several of these fields set shows only the first. When none is set,
                // "__all__" matches none of this row's keys.
                filter.onlyJoinable -> "open"
                filter.maxBudget != null -> "budget"
                filter.departWithinHours != null -> "soon"
                else -> "__all__"
            },
            onSelected = { key ->
                onFilterChange(
                    filter.copy(
                        onlyJoinable = key == "open",
                        maxBudget = if (key == "budget") 50 else null,
                        departWithinHours = if (key == "soon") 24 else null
                    )
                )
            }
        )
        Spacer(Modifier.height(8.dp))
        // An unrecognised key falls back to TeamSort.SOONEST rather than leaving the sort
        // unchanged.
        SocialFilterChips(
            items = TeamSort.entries.map { SocialChip(it.name, it.label) },
            selected = sort.name,
            onSelected = { key -> onSortChange(TeamSort.entries.firstOrNull { it.name == key } ?: TeamSort.SOONEST) }
        )

        Spacer(Modifier.height(10.dp))
        SocialStateGate(
            state = state,
            emptyTitle = "还没有组队",
            emptyBody = "拼车、约自习或找人打球，发一条就会出现在这里。",
            onRetry = onRetry,
            onAction = onCreate,
            actionLabel = "发起第一个"
        ) {
            // Reaching here with no cards means the current filter matched nothing. The action
            // resets to a default TeamFilter() instead of creating a post.
            if (cards.isEmpty()) {
                SocialEmptyState(
                    title = "没有符合条件的组队",
                    body = "换一个类型，或取消“只看可加入/预算/24 小时”筛选。",
                    actionLabel = "清除筛选",
                    onAction = { onFilterChange(TeamFilter()) }
                )
            } else {
                // Each card's lambdas capture that card's postId, so the parent receives an id
                // rather than the card object.
                cards.forEach { card ->
                    TeamUpCardView(card, onJoin = { onJoin(card.postId) }, onOpen = { onOpen(card.postId) })
                    Spacer(Modifier.height(9.dp))
                }
            }
            Spacer(Modifier.height(4.dp))
            SocialNotice("匿名发起人的真名不会出现在列表；联系方式只在加入后可见。")
        }
    }
}

@Composable
private fun TeamUpCardView(card: TeamUpCard, onJoin: () -> Unit, onOpen: () -> Unit) {
    SocialCard {
        Row {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SocialTag(card.kind.label, SocialTone.Primary)
                    Spacer(Modifier.width(6.dp))
                    DsText(card.title, DsType.rowTitle.copy(fontSize = 15.sp), maxLines = 1)
                }
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(card.hostLabel, DsType.badge.copy(color = DsColor.textBody, fontSize = 11.sp), maxLines = 1)
                    if (card.hostMasked) SocialAnonBadge(Modifier.padding(start = 4.dp))
                    if (card.isHost) SocialTag("我发起", SocialTone.Info, Modifier.padding(start = 4.dp))
                    if (card.isMember) SocialTag("已加入", SocialTone.Success, Modifier.padding(start = 4.dp))
                }
                Spacer(Modifier.height(4.dp))
                DsText(
                    "${card.departLabel} · ${card.countdownLabel} · ${card.durationLabel}",
                    DsType.helper.copy(fontSize = 11.sp),
                    maxLines = 1
                )
                // Only non-blank endpoints are joined. With both present this gives "A → B", with
                // one present just that one, and with neither the route line is skipped.
                val route = listOf(card.meetingPoint, card.destination).filter { it.isNotBlank() }.joinToString(" → ")
                if (route.isNotBlank()) DsText(route, DsType.badge.copy(color = DsColor.textHelper, fontSize = 10.sp), maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // The seat count switches to the warning colour only when exactly zero seats
                // remain.
                DsText(
                    "${card.seatsLeft}",
                    DsType.pageTitle.copy(
                        color = if (card.seatsLeft == 0) DsColor.warningText else DsColor.primary,
                        fontSize = 22.sp
                    ),
                    maxLines = 1
                )
                DsText("余位", DsType.badge.copy(color = DsColor.textHelper, fontSize = 9.sp), maxLines = 1)
            }
        }

        Spacer(Modifier.height(8.dp))
        SocialSeatBar(card.seatsTaken, card.capacity)
        Spacer(Modifier.height(7.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            if (card.courseName.isNotBlank()) SocialTag(card.courseName, SocialTone.Neutral)
            // At most the first three tags are shown, which keeps the row short.
            card.tags.take(3).forEach { SocialTag(it) }
            // The gender tag is hidden only when the label equals "不限" exactly.
            if (card.genderLabel != "不限") SocialTag(card.genderLabel, SocialTone.Info)
            card.gradeLabel?.let { SocialTag(it, SocialTone.Neutral) }
            card.budgetLabel?.let { SocialTag(it, SocialTone.Warning) }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Hint priority runs host, then member, then waitlisted, then the joinCheck reason. A
            // member sees contact when non-null, otherwise contactHint, otherwise an empty string.
            // Both joinCheck branches show its reason text.
            val hint = when {
                card.isHost -> "你可以管理这条组队"
                card.isMember -> "已加入 · ${card.contact ?: card.contactHint.orEmpty()}"
                card.isWaitlisted -> "候补中 · 有空位会通知"
                card.joinCheck.ok -> card.joinCheck.reason
                else -> card.joinCheck.reason
            }
            // The hint is green when joining is allowed or the user is already a member, and grey
            // otherwise.
            val tone = if (card.joinCheck.ok || card.isMember) DsColor.successText else DsColor.textHelper
            DsText(hint, DsType.badge.copy(color = tone, fontSize = 10.sp), Modifier.weight(1f), maxLines = 1)
            // When joinCheck.ok is true, a filled button is shown. It reads "申请" if approval is
            // required, else "候补" if waitlisting applies, else "加入". When ok is false but
            // canWaitlist is true, a warning-toned "候补" button is shown instead. Both call onJoin.
            // Every other case gets a ghost button to onOpen, labelled "详情" for outsiders and "查看"
            // for the host or members.
            when {
                card.joinCheck.ok -> SocialActionButton(
                    label = if (card.joinCheck.requiresApproval) "申请" else if (card.joinCheck.canWaitlist) "候补" else "加入",
                    onClick = onJoin,
                    filled = true
                )
                card.joinCheck.canWaitlist -> SocialActionButton("候补", onJoin, tone = SocialTone.Warning, filled = true)
                !card.isHost && !card.isMember -> SocialGhostButton("详情", onOpen)
                else -> SocialGhostButton("查看", onOpen)
            }
        }
        // Any status other than OPEN adds a notice with that status's label. The error tone is
        // used for CANCELLED and the warning tone for the rest.
        if (card.status != TeamStatus.OPEN) {
            Spacer(Modifier.height(6.dp))
            SocialNotice(
                card.status.label,
                if (card.status == TeamStatus.CANCELLED) SocialTone.Error else SocialTone.Warning
            )
        }
    }
}
