/*
 * Renders a points screen entirely from caller-supplied values: a balance and check-in header, a
 * streak milestone ladder, a filterable transaction history grouped by date, a redeemable reward
 * list, and daily task cards. The only state held here is the selected history filter index. Every
 * action (back, check in, redeem, task action, retry) is passed up through callbacks, so the
 * caller owns the balance and lists and must recompose with new values after an action. Loading
 * and error states cut the scrolling column short before any section is drawn, and loading is
 * checked first.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/**
 * 积分中心：余额 / 明细 / 可兑换 / 每日任务四段。
 */
@Composable
fun PointCenterScreen(
    balance: Int,
    streakDays: Int,
    checkedInToday: Boolean,
    transactions: List<PointTransaction>,
    rewards: List<PointReward>,
    tasks: List<PointTask>,
    onRedeem: (PointReward) -> Unit,
    onCheckIn: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onTaskAction: ((PointTask) -> Unit)? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null
) {
    // Remembered across recompositions but reset when the screen leaves composition; it only
    // affects which transactions the history section shows and keeps its value even while the
    // transaction list is empty.
    var filter by remember { mutableStateOf(0) }   // 0全部 1获得 2消耗
    // Used as the last spacer on each of the three exit paths (loading, error, full content), so
    // the end of the scroll area always gets the same bottom gap.
    val bottomPad = DsInset.bottomFloatingPadding(lift = 16.dp)
    // onBack is wrapped in a non-null lambda, so when the caller passes null the scaffold still
    // gets a handler, and that handler does nothing.
    LifeScreenScaffold(
        title = "积分中心",
        onBack = { onBack?.invoke() },
        modifier = modifier,
        subtitle = "当前可用 $balance 积分"
    ) {
        // One vertical scroll column holds every section, and its 16dp horizontal padding applies
        // to all of them.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // return@Column leaves only the column's content lambda and skips every later section;
            // when both isLoading and errorMessage are set, the loading state wins.
            if (isLoading) {
                LifeLoadingState(text = "正在加载积分信息…")
                Spacer(Modifier.height(bottomPad))
                return@Column
            }
            // Reached only when not loading; onRetry is passed through as is and may be null.
            if (errorMessage != null) {
                LifeErrorState(title = "加载积分信息失败", message = errorMessage, onRetry = onRetry)
                Spacer(Modifier.height(bottomPad))
                return@Column
            }
        // 余额卡 + 签到
            LifeStatHead(
                eyebrow = "积分余额",
                value = balance.toString(),
                unit = "分",
                meta = if (checkedInToday) "今日已签到，连续 $streakDays 天" else
                    "今日尚未签到，连续 $streakDays 天",
                isLive = true,
                stats = listOf(
                    LifeMetric("连续签到", streakDays.toString(), "天"),
                    LifeMetric("今日状态", if (checkedInToday) "已签到" else "未签到")
                ),
                footer = {
                    LifeActionButton(
                        label = if (checkedInToday) "今日已签" else "签到",
                        onClick = onCheckIn,
                        enabled = !checkedInToday,
                        primary = true,
                        tone = LifeButtonTone.Inverse
                    )
                }
            )

            Spacer(Modifier.height(10.dp))
            // Milestone ladder card: each circle and bonus label is tinted by whether the current
            // streak has reached that milestone, and a helper line names the next target.
            LifeCard {
                DsText(
                    "连续签到奖励",
                    type = DsType.rowTitle,
                    maxLines = 1
                )
                Spacer(Modifier.height(4.dp))
                DsText(
                    "连续签到越久，额外奖励越多；断签后连续天数重新累计。",
                    type = DsType.helper,
                    maxLines = 2
                )
                Spacer(Modifier.height(12.dp))
                // 里程碑阶梯：每段标出天数、额外积分、是否已达成
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Entries are laid out in enum declaration order. reached is inclusive, so a
                    // streak exactly equal to a milestone's days counts as reached.
                    StreakMilestone.entries.forEach { milestone ->
                        val reached = streakDays >= milestone.days
                        // weight(1f) gives every milestone column an equal share of the row,
                        // whatever the number of entries.
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                Modifier
                                    .size(38.dp)
                                    .clip(androidx.compose.foundation.shape.CircleShape)
                                    .background(if (reached) DsColor.primary else DsColor.bgPress),
                                contentAlignment = Alignment.Center
                            ) {
                                DsText(
                                    "${milestone.days}",
                                    type = DsType.badge
                                        .copy(
                                            color = if (reached) DsColor.onPrimary else DsColor.textHelper,
                                            fontSize = 13.sp
                                        ),
                                    maxLines = 1
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            DsText(
                                "+${milestone.bonus}",
                                type = DsType.badge.copy(
                                    color = if (reached) DsColor.primary else DsColor.textHelper
                                ),
                                maxLines = 1
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Picks the first entry in declaration order whose days still exceed the streak.
                // For milestones of 3, 7 and 30 days and a streak of 5, next is the 7-day entry
                // and the text says 2 more days. When no entry is left, the all-reached message
                // shows.
                val next = StreakMilestone.entries.firstOrNull { streakDays < it.days }
                DsText(
                    next?.let { "再连续签到 ${it.days - streakDays} 天，可额外获得 ${it.bonus} 积分" }
                        ?: "已达成全部连续签到奖励",
                    type = DsType.helper,
                    maxLines = 2
                )
            }

        // 明细
            LifeSectionHeader(
                title = "积分明细",
                count = "共 ${transactions.size} 条记录",
                value = "$balance 分"
            )
            // With no transactions at all, the chips are hidden and a single empty-state card
            // shows, so the filter cannot be changed until records arrive.
            if (transactions.isEmpty()) {
                LifeCard { LifeEmptyState("暂无积分记录", "签到、兑换和任务完成后会记录在这里") }
            } else {
                // The chip labels are indexed 0, 1 and 2, matching the codes that the when below
                // maps to earn and spend flows.
                LifeFilterChips(
                    items = listOf("全部", "获得", "消耗"),
                    selected = filter,
                    onSelect = { filter = it }
                )
                Spacer(Modifier.height(8.dp))
                // Any filter value other than 1 or 2, including 0, shows the full list unfiltered.
                val shown = when (filter) {
                    1 -> transactions.filter { it.flow == PointFlow.EARN }
                    2 -> transactions.filter { it.flow == PointFlow.SPEND }
                    else -> transactions
                }
                // The filter can leave nothing even when records exist, for example the spend
                // filter over a list of only earnings.
                if (shown.isEmpty()) {
                    LifeCard { LifeEmptyState("暂无记录") }
                } else {
                    // groupBy keeps dates in the order they first appear and keeps each day's
                    // records in list order, so card order follows the caller's ordering and
                    // nothing is sorted here.
                    shown.groupBy { it.date }.forEach { (date, txs) ->
                        LifeCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                DsText(
                                    date,
                                    modifier = Modifier.weight(1f),
                                    type = DsType.badge
                                        .copy(color = DsColor.textHelper),
                                    maxLines = 1
                                )
                                // Day total is the signed sum of amounts with no forced plus sign,
                                // so entries of +10 and -30 show as -20 and a positive total shows
                                // without "+".
                                DsText(
                                    "${txs.sumOf { it.amount }}",
                                    type = DsType.badge
                                        .copy(color = DsColor.textBody),
                                    maxLines = 1
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            // A divider goes before every row except the first, so dividers sit
                            // only between records.
                            txs.forEachIndexed { index, tx ->
                                if (index > 0) DsDivider(indent = 0.dp)
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        DsText(
                                            tx.title,
                                            type = DsType.body.copy(
                                                color = DsColor.textTitle,
                                                fontWeight = FontWeight.W600
                                            ),
                                            maxLines = 1
                                        )
                                        Spacer(Modifier.height(2.dp))
                                        DsText(tx.source, type = DsType.helper, maxLines = 2)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    // Zero counts as a gain and gets "+" and the success color;
                                    // negative amounts already carry their minus sign from
                                    // toString.
                                    DsText(
                                        "${if (tx.amount >= 0) "+" else ""}${tx.amount}",
                                        type = DsType.body.copy(
                                            color = if (tx.amount >= 0) DsColor.successText else DsColor.errorText,
                                            fontWeight = FontWeight.W700
                                        ),
                                        maxLines = 1
                                    )
                                }
                                // The balance-after line shows only for a positive value, so a
                                // record that leaves the balance at zero shows no such line.
                                if (tx.balanceAfter > 0) {
                                    DsText(
                                        "变动后余额 ${tx.balanceAfter}",
                                        modifier = Modifier.padding(bottom = 8.dp),
                                        type = DsType.badge
                                            .copy(color = DsColor.textPlaceholder),
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                        // Each date card is followed by its own 8dp gap.
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }

        // 可兑换
            LifeSectionHeader(title = "可兑换项", count = "共 ${rewards.size} 项")
            // An empty reward list still renders an empty card, with no message inside.
            if (rewards.isEmpty()) {
                LifeCard { }
            } else {
                LifeCard {
                    // canBuy needs both enough balance (inclusive) and stock not sold out. For
                    // example, a balance of 80 against a cost of 100 disables the button and leads
                    // to the shortfall line.
                    rewards.forEachIndexed { index, reward ->
                        val canBuy = balance >= reward.cost && !reward.soldOut
                        if (index > 0) DsDivider(indent = 0.dp)
                        // A blank description falls back to a generic label. The button stays
                        // primary only while redeemable, and its label switches to sold out when
                        // stock is gone.
                        LifeListRow(
                            title = reward.name,
                            body = reward.description.ifEmpty { "可兑换项" },
                            meta = listOf(
                                LifeMeta("需要", "${reward.cost} 积分"),
                                LifeMeta("库存", if (reward.soldOut) "已兑完" else reward.stock.toString())
                            ),
                            status = {
                                LifeActionButton(
                                    label = if (reward.soldOut) "已兑完" else "兑换",
                                    enabled = canBuy,
                                    primary = canBuy,
                                    onClick = { onRedeem(reward) }
                                )
                            }
                        )
                        // Shown only for rewards that are in stock but unaffordable, so the cost
                        // minus the balance is positive here. With the numbers above, it reads 20
                        // points short.
                        if (!canBuy && !reward.soldOut) {
                            DsText(
                                "还差 ${reward.cost - balance} 积分",
                                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                                type = DsType.badge
                                    .copy(color = DsColor.warningText),
                                maxLines = 1
                            )
                        }
                    }
                }
            }

        // 每日任务
            LifeSectionHeader(
                title = "每日任务",
                count = "共 ${tasks.size} 项",
                value = "已完成 ${tasks.count { it.finished }}"
            )
            // As with rewards, an empty task list renders an empty card with no message.
            if (tasks.isEmpty()) {
                LifeCard { }
            } else {
                // Every task gets its own card and trailing spacer. The header above counts
                // finished tasks from each task's finished flag, not from its progress.
                tasks.forEach { task ->
                    LifeCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                DsText(
                                    task.name,
                                    type = DsType.body.copy(
                                        color = DsColor.textTitle,
                                        fontWeight = FontWeight.W600
                                    ),
                                    maxLines = 2
                                )
                                Spacer(Modifier.height(2.dp))
                                DsText("进度 ${task.progress}/${task.target}", type = DsType.helper, maxLines = 1)
                            }
                            Spacer(Modifier.width(10.dp))
                            // Finished tasks show a success badge in place of their reward amount.
                            if (task.finished) {
                                DsBadge("已完成", DsBadgeKind.Success)
                            } else {
                                DsBadge("+${task.reward} 分", DsBadgeKind.Primary)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // The fill comes from the task's own fraction and is not derived here from
                        // progress and target. Its color switches to the success color once the
                        // task is finished.
                        LifeProgressBar(
                            fraction = task.fraction,
                            color = if (task.finished) DsColor.success else DsColor.primary
                        )
                        // The button appears only when a callback is supplied. It is enabled only
                        // for finished tasks, so an unfinished task shows its go-complete label in
                        // a disabled state.
                        if (onTaskAction != null) {
                            Spacer(Modifier.height(10.dp))
                            LifeActionButton(
                                label = if (task.finished) "领取奖励" else "去完成",
                                enabled = task.finished,
                                primary = task.finished,
                                onClick = { onTaskAction(task) }
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            // The final spacer of the full-content path, matching the early-exit spacers above.
            Spacer(Modifier.height(bottomPad))
        }
    }
}
