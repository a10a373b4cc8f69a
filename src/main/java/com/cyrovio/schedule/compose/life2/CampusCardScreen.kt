/*
 * Renders a campus card screen: a state badge in the scaffold header, then a lazy list with a
 * balance summary, category-filtered transactions and recent recharge orders. Three modal surfaces
 * sit outside the list. Each is shown while its local boolean flag is set. All account data comes
 * in as parameters, and user actions go out through callbacks. The screen itself keeps only UI
 * state: the selected filter and which modal is open. Each modal clears its own flag before
 * calling the caller's callback, so the sheet or dialog is gone by the time the caller reacts.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsBottomSheet
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.CampusCardAccount
import com.cyrovio.schedule.core.data.campus.CardAccountState
import com.cyrovio.schedule.core.data.campus.CardChannel
import com.cyrovio.schedule.core.data.campus.CardDirection
import com.cyrovio.schedule.core.data.campus.CardSpendCategory
import com.cyrovio.schedule.core.data.campus.CardTransaction
import com.cyrovio.schedule.core.data.campus.RechargeOrder

/**
 * Stateless over data, so the caller must pass in fresh account, transactions and orders after
 * onRecharge, onReportLost or onReissue. The screen never changes them itself.
 */
@Composable
fun CampusCardScreen(
    account: CampusCardAccount?,
    transactions: List<CardTransaction>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    orders: List<RechargeOrder> = emptyList(),
    onRecharge: (amountCents: Long, channel: CardChannel) -> Unit = { _, _ -> },
    onReportLost: () -> Unit = {},
    onReissue: () -> Unit = {},
    onRefresh: () -> Unit = {},
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    lowBalanceThresholdCents: Long = 2_000L,
    dailyAverageCents: Long = 0L,
) {
    // -1 means "all"; otherwise the index of the selected spend category
    var selectedFilter by remember { mutableIntStateOf(-1) }
    // These three flags are independent, but only user taps set them, and each tap comes from a
    // different button or dialog.
    var showRecharge by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var showReissue by remember { mutableStateOf(false) }

    // Tab index 0 is the "all" tab and category i sits at tab i + 1. For example, selectedFilter 2
    // maps to tabs[3], the label of the third CardSpendCategory entry.
    val categoryLabels = CardSpendCategory.entries.map { it.label }
    val tabs = listOf("全部") + categoryLabels
    // Keyed on both inputs, so the filtered list is recomputed only when the transactions list or
    // the selected filter changes. The match compares category labels, not enum identity.
    val shown = remember(transactions, selectedFilter) {
        if (selectedFilter < 0) transactions
        else transactions.filter { it.category.label == tabs[selectedFilter + 1] }
    }

    // A missing account falls back to EXPIRED. That fallback drives both the header badge and the
    // reissue button's enabled rule below.
    val cardState = account?.state ?: CardAccountState.EXPIRED
    // Recharge and report-lost need a bound account in the ACTIVE state. Any other state, or a
    // null account, disables them.
    val isActive = account != null && cardState == CardAccountState.ACTIVE

    CampusScaffold(
        title = "校园卡",
        onBack = onBack,
        modifier = modifier,
        subtitle = account?.let { "尾号 ${it.cardNo.takeLast(4)}" }
            ?: "未绑定校园卡",
        trailing = {
            val badgeKind = when (cardState) {
                // The when is used as a value, so it must cover every CardAccountState. Adding a
                // new state will not compile until it gets a badge kind here.
                CardAccountState.ACTIVE -> DsBadgeKind.Success
                CardAccountState.LOST -> DsBadgeKind.Error
                CardAccountState.FROZEN -> DsBadgeKind.Warning
                CardAccountState.EXPIRED -> DsBadgeKind.Neutral
                CardAccountState.REPLACED -> DsBadgeKind.Info
            }
            DsBadge(text = cardState.label, kind = badgeKind)
        },
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {

            /* ── Balance & holder info card ── */
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // The summary content passed below reads account only through null-safe
                    // fallbacks, so it still builds when account is null.
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = account == null,
                        loadingText = "正在读取校园卡信息…",
                        errorTitle = "校园卡数据加载失败",
                        emptyTitle = "尚未绑定校园卡",
                        emptyDescription = "完成校园卡绑定后，这里会显示余额、流水与充值入口。",
                    ) {
                        Column {
                            val statEyebrow = buildString {
                                append("卡面余额")
                            }
                            // Balance, subsidy and frozen amounts all default to 0 cents when
                            // there is no account.
                            val statValue = yuanText(account?.balanceCents ?: 0L)
                            val statUnit = "元"
                            val statCaption = buildString {
                                append("补贴 ")
                                append(yuanText(account?.subsidyCents ?: 0L))
                                append(" 元")
                                // The low-balance suffix depends on the caller-supplied threshold,
                                // 2_000 cents by default, and is skipped entirely without an
                                // account.
                                if (account != null && account.isLow(lowBalanceThresholdCents)) {
                                    append(" · 余额偏低")
                                }
                            }
                            // The daily average comes straight from the caller and is not derived
                            // from the transactions here. The holder name is cut to its first four
                            // characters, with a dash when there is no account or name.
                            val statFacts = listOf(
                                CampusMetric("日均消费", yuanText(dailyAverageCents), caption = "近 3 日"),
                                CampusMetric("冻结金额", yuanText(account?.pendingCents ?: 0L)),
                                CampusMetric("持卡人", account?.holderName?.take(4) ?: "—"),
                            )
                            CampusStatHead(
                                eyebrow = statEyebrow,
                                value = statValue,
                                unit = statUnit,
                                caption = statCaption,
                                emphasized = true,
                                facts = statFacts,
                            )
                            Spacer(Modifier.height(10.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Opening the sheet only sets the flag. Nothing is charged until
                                // the sheet's confirm button calls back.
                                CampusActionButton("充值", onClick = { showRecharge = true }, enabled = isActive, emphasized = true)
                                CampusActionButton("挂失", onClick = { showReport = true }, enabled = isActive, tone = CampusButtonTone.Error)
                                // Reissue is the reverse of the other two actions: it is enabled
                                // only for LOST or EXPIRED. With a null account, cardState is
                                // EXPIRED, so this button is enabled.
                                CampusActionButton(
                                    text = "补办",
                                    onClick = { showReissue = true },
                                    enabled = cardState == CardAccountState.LOST || cardState == CardAccountState.EXPIRED,
                                    tone = CampusButtonTone.Neutral,
                                )
                            }
                        }
                    }
                }
            }

            /* ── Transaction header ── */
            item {
                // The leading text counts all transactions. The trailing text counts the filtered
                // ones and is hidden only when there are no transactions at all.
                CampusSectionHeader(
                    title = "消费记录",
                    leading = "共 ${transactions.size} 笔",
                    trailing = if (transactions.isNotEmpty()) "${shown.size} 笔" else null,
                )
            }

            /* ── Category filter ── */
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    CampusFilterChips(
                        tabs = tabs,
                        selectedIndex = selectedFilter + 1,
                        onSelected = { selectedFilter = it - 1 },
                    )
                }
            }

            /* ── Transaction list ── */
            if (shown.isEmpty()) {
                // Also shown when transactions exist but none match the selected category.
                item {
                    CampusEmptyState(
                        icon = CampusAccentIcon.Wallet,
                        title = "暂无相关流水",
                        description = "稍后再试或刷新以同步",
                    )
                }
            } else {
                // Keys must be unique across the whole LazyColumn, which rejects duplicates. That
                // covers transaction ids and order ids together, since both lists share this
                // column. Any direction other than INCOME is shown with a minus sign in front of
                // amountCents as given.
                items(shown, key = { it.id }) { tx ->
                    CampusData(
                        title = tx.merchant,
                        trailing = "${if (tx.direction == CardDirection.INCOME) "+" else "-"}${yuanText(tx.amountCents)} 元",
                        supporting = "${tx.category.label} · ${tx.merchant} · ${tx.balanceAfterCents.let { yuanText(it) }} 元" ,
                        note = tx.occurredAt.campusDateTime(),
                    )
                }
            }

            /* ── Recent recharge orders ── */
            if (orders.isNotEmpty()) {
                item {
                    CampusSectionHeader(
                        title = "最近充值",
                    )
                }
                // The orders section, header included, is added only when there is at least one
                // order.
                items(orders, key = { it.id }) { order ->
                    CampusData(
                        title = yuanText(order.amountCents) + " 元",
                        trailing = order.state.label,
                        supporting = "${order.channel.label} · ${order.orderNo}",
                        note = order.createdAt.campusDateTime(),
                    )
                }
            }

            // Trailing space so the last row can scroll clear of the bottom edge.
            item { Spacer(Modifier.height(32.dp)) }
        }
    }

    /* ── Recharge bottom sheet ── */
    if (showRecharge) {
        // Confirm closes the sheet first and then forwards the amount and channel. The sheet
        // leaves composition, so its selections reset the next time it opens.
        CampusRechargeSheet(
            onDismiss = { showRecharge = false },
            onConfirm = { amount, channel ->
                showRecharge = false
                onRecharge(amount, channel)
            },
        )
    }

    /* ── Report confirm dialog ── */
    if (showReport) {
        // Visibility is fixed to true because the dialog is only composed while showReport is set.
        // Dismissing removes it by clearing the flag.
        DsAlertDialog(
            visible = true,
            onDismiss = { showReport = false },
            title = "挂失校园卡",
            message = "挂失后卡片立即失效，余额会转移到补办的新卡上。确定挂失吗？",
            actions = listOf(
                DsDialogAction("取消", DsDialogActionRole.Neutral) { showReport = false },
                DsDialogAction("确认挂失", DsDialogActionRole.Destructive) {
                    // The flag is cleared before the callback so the dialog closes even if the
                    // caller's handler changes the account state or throws.
                    showReport = false
                    onReportLost()
                },
            ),
        )
    }

    /* ── Reissue confirm dialog ── */
    if (showReissue) {
        // Same pattern as the report dialog. The caller decides what reissuing does to the
        // account.
        DsAlertDialog(
            visible = true,
            onDismiss = { showReissue = false },
            title = "补办校园卡",
            message = "旧卡将作废，新卡继承当前余额与补贴，尾号自动加一。",
            actions = listOf(
                DsDialogAction("取消", DsDialogActionRole.Neutral) { showReissue = false },
                DsDialogAction("确认补办", DsDialogActionRole.Confirm) {
                    // Closing first keeps the dialog from staying up while the caller updates the
                    // card state.
                    showReissue = false
                    onReissue()
                },
            ),
        )
    }
}

/* ── Recharge bottom sheet content ── */

@Composable
private fun CampusRechargeSheet(
    onDismiss: () -> Unit,
    onConfirm: (amountCents: Long, channel: CardChannel) -> Unit,
) {
    // Preset recharge amounts in cents. The default index 1 preselects 10_000.
    val amounts = listOf(5_000L, 10_000L, 20_000L, 50_000L)
    // Remembered per composition of the sheet, so each opening starts again from the default
    // amount and channel.
    var selectedAmountIdx by remember { mutableIntStateOf(1) }
    val channels = listOf(
        CardChannel.ALIPAY,
        CardChannel.WECHAT,
        CardChannel.MOBILE_BANK,
        CardChannel.BANK_TRANSFER,
    )
    // Defaults to index 0, the first channel in the list above.
    var selectedChannelIdx by remember { mutableIntStateOf(0) }

    DsBottomSheet(
        visible = true,
        onDismiss = onDismiss,
        title = "校园卡充值",
    ) {
        DsText(
            "充值金额",
            type = DsType.sectionHeader,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each preset takes an equal share of the row width through Modifier.weight from the
            // Row scope. The selected one is drawn emphasized in the Primary tone.
            amounts.forEachIndexed { idx, cents ->
                CampusActionButton(
                    text = yuanLabel(cents),
                    onClick = { selectedAmountIdx = idx },
                    modifier = Modifier.weight(1f),
                    emphasized = idx == selectedAmountIdx,
                    tone = if (idx == selectedAmountIdx) CampusButtonTone.Primary else CampusButtonTone.Neutral,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        DsText(
            "支付渠道",
            type = DsType.sectionHeader,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Same selection pattern as the amounts, with indices into channels.
            channels.forEachIndexed { idx, ch ->
                CampusActionButton(
                    text = ch.label,
                    onClick = { selectedChannelIdx = idx },
                    modifier = Modifier.weight(1f),
                    emphasized = idx == selectedChannelIdx,
                    tone = if (idx == selectedChannelIdx) CampusButtonTone.Primary else CampusButtonTone.Neutral,
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        // Both indices are only ever set from forEachIndexed over these same lists, so the lookups
        // stay in range. The label and the callback read the same selected amount.
        CampusActionButton(
            text = "确认充值 ${yuanLabel(amounts[selectedAmountIdx])}",
            onClick = { onConfirm(amounts[selectedAmountIdx], channels[selectedChannelIdx]) },
            modifier = Modifier.fillMaxWidth(),
            emphasized = true,
        )
        Spacer(Modifier.height(8.dp))
    }
}
