/*
 * Keeps one campus card account in memory with its transaction ledger and recharge orders, and
 * applies recharge, consume, refund, loss report and reissue to them. Each changing call first
 * checks the current account, then replaces the immutable account with a copy and appends ledger
 * or order entries. It returns a CardOperationResult holding either a failure state with a message
 * or the new record. Filtered transactions, monthly summaries and daily averages all read the same
 * ledger, and snapshot bundles account, ledger and orders together.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth

/** 尾号数字加一（9 回绕为 0），非数字尾号保持不变 */
internal fun bumpCardNo(cardNo: String): String {
    // Empty input yields a fixed four-digit number instead of being bumped.
    if (cardNo.isEmpty()) return "0001"
    val last = cardNo.last()
    if (last.isDigit()) {
        // Only the last character changes and nothing carries, so 12349 becomes 12340 and 1234
        // becomes 1235.
        val next = ('0' + (last - '0' + 1) % 10)
        return cardNo.dropLast(1) + next
    }
    return cardNo
}

/** 顶层门面：把账户/交易/充值/挂失/消费封装为单个调用。线程不安全。 */
class CampusCardService(initial: CampusCardAccount? = null) {
    /**
     * Stays null until an account is supplied; recharge, consume, reportLost and reissue fail with
     * NO_ACCOUNT while it is null.
     */
    private var accountState: CampusCardAccount? = initial
    /**
     * Entries are only appended or replaced in place, so ledger.size + 1 always gives a
     * transaction id not used before.
     */
    private val ledger = mutableListOf<CardTransaction>()
    private val orders = mutableListOf<RechargeOrder>()
    /**
     * Recent recharge times for the cooldown check; only the latest one is read.
     */
    private var rechargeTimestamps: List<LocalDateTime> = emptyList()

    /** 风控常量：单笔充值上限（分）与两次充值的最短间隔（分钟）。 */
    val singleRechargeLimitCents: Long = 50_000
    val rechargeCooldownMinutes: Long = 1

    fun account(): CampusCardAccount? = accountState
    /**
     * Returns a new list sorted newest first, so callers cannot change the ledger through it.
     */
    fun transactions(): List<CardTransaction> = ledger.sortedByDescending { it.occurredAt }

    fun transactions(
        category: CardSpendCategory? = null,
        keyword: String = "",
        range: ClosedRange<LocalDate>? = null,
        limit: Int = 0,
    ): List<CardTransaction> {
        // A keyword that is blank after trimming matches everything; otherwise it is matched
        // case-insensitively against merchant, note or category label.
        val key = keyword.trim()
        val filtered = ledger.asSequence()
            .filter { category == null || it.category == category }
            .filter {
                key.isEmpty() || it.merchant.contains(key, ignoreCase = true) ||
                    it.note.contains(key, ignoreCase = true) ||
                    it.category.label.contains(key, ignoreCase = true)
            }
            .filter { range == null || it.occurredAt.toLocalDate() in range }
            .sortedByDescending { it.occurredAt }
            .toList()
        // A limit of zero or less returns every match.
        return if (limit > 0) filtered.take(limit) else filtered
    }

    /** 指定自然月的收支汇总。 */
    fun monthlySummary(month: YearMonth): CardMonthlySummary {
        // Refunded expenses still count as expense here, and their refund entries count as income.
        val monthTxs = ledger.filter { YearMonth.from(it.occurredAt) == month }
        val income = monthTxs.filter { it.direction == CardDirection.INCOME }.sumOf { it.amountCents }
        val expense = monthTxs.filter { it.direction == CardDirection.EXPENSE }
        val expenseTotal = expense.sumOf { it.amountCents }
        val categoryBreakdown = expense.groupBy { it.category }
            .mapValues { (_, txs) -> txs.sumOf { it.amountCents } }
        // Picks the merchant with the highest total spend; it is null for a month with no
        // expenses, and on a tie the merchant appearing first in the ledger wins.
        val topMerchant = expense.groupBy { it.merchant }
            .maxByOrNull { (_, txs) -> txs.sumOf { it.amountCents } }?.key
        return CardMonthlySummary(month, income, expenseTotal, monthTxs.size, categoryBreakdown, topMerchant)
    }

    /** 最近 N 天日均消费（分）。days<=0 返回 0。 */
    fun dailyAverageOver(days: Int, today: LocalDate = LocalDate.now()): Long {
        if (days <= 0) return 0
        // The window holds exactly days dates ending today, so days 7 covers today and the six
        // days before it.
        val range = today.minusDays((days - 1).toLong())..today
        val totalCents = ledger.asSequence()
            .filter { it.direction == CardDirection.EXPENSE && it.occurredAt.toLocalDate() in range }
            .sumOf { it.amountCents }
        // Integer division truncates: 1000 cents over 3 days gives 333.
        return totalCents / days
    }

    /** 充值：记账户余额 + 一条充值交易 + 一条充值订单。含风控：单笔上限、频率限制。 */
    fun recharge(
        amountCents: Long,
        channel: CardChannel,
        now: LocalDateTime = LocalDateTime.now(),
    ): CardOperationResult<RechargeOrder> {
        // Checks run in a fixed order, so a lost card reports CARD_LOST even when the amount is
        // also invalid.
        val snapshot = accountState ?: return CardOperationResult.failure(
            CardOperationState.NO_ACCOUNT, "尚未绑定校园卡",
        )
        if (snapshot.state == CardAccountState.LOST) {
            return CardOperationResult.failure(CardOperationState.CARD_LOST, "卡片已挂失，请先补办")
        }
        if (snapshot.state == CardAccountState.FROZEN || snapshot.state == CardAccountState.EXPIRED) {
            return CardOperationResult.failure(CardOperationState.CARD_FROZEN, "卡片当前不可充值")
        }
        if (amountCents <= 0) {
            return CardOperationResult.failure(CardOperationState.INVALID_AMOUNT, "充值金额必须大于 0")
        }
        if (amountCents > singleRechargeLimitCents) {
            return CardOperationResult.failure(
                CardOperationState.LIMIT_EXCEEDED,
                "单笔最多充值 ${singleRechargeLimitCents / 100} 元",
            )
        }
        val lastAt = rechargeTimestamps.maxOrNull()
        if (lastAt != null) {
            val minutes = Duration.between(lastAt, now).toMinutes()
            // Whole minutes truncate, so with a one-minute cooldown a recharge 59 seconds after
            // the last one is refused and one 60 seconds after is accepted.
            if (minutes in 0 until rechargeCooldownMinutes) {
                return CardOperationResult.failure(CardOperationState.TOO_FREQUENT, "操作太频繁，请稍后再试")
            }
        }
        // Drops timestamps older than the cooldown and appends now, which keeps the list short
        // while its maximum stays the latest recharge.
        rechargeTimestamps = (rechargeTimestamps.filter { Duration.between(it, now).toMinutes() >= rechargeCooldownMinutes } + now).toMutableList()

        val order = RechargeOrder(
            id = "recharge-${orders.size + 1}",
            orderNo = "R${now.toLocalDate().toString().replace("-", "")}${orders.size + 1}",
            amountCents = amountCents,
            channel = channel,
            state = RechargeState.PAID,
            createdAt = now,
            paidAt = now,
        )
        orders += order
        // The account is updated before the ledger entry so that balanceAfterCents reads the new
        // balance; this entry records the balance without subsidy.
        accountState = snapshot.copy(balanceCents = snapshot.balanceCents + amountCents, updatedAt = now)
        ledger += CardTransaction(
            id = "tx-${ledger.size + 1}",
            occurredAt = now,
            amountCents = amountCents,
            direction = CardDirection.INCOME,
            channel = channel,
            merchant = "一卡通充值",
            category = CardSpendCategory.TRANSFER,
            balanceAfterCents = accountState?.balanceCents ?: 0,
            note = order.orderNo,
        )
        return CardOperationResult.success("充值成功", order)
    }

    fun rechargeOrders(): List<RechargeOrder> = orders.sortedByDescending { it.createdAt }

    /** 挂失：状态切到 LOST。reason 非空时附在提示信息中。 */
    fun reportLost(reason: String = ""): CardOperationResult<CampusCardAccount> {
        val current = accountState ?: return CardOperationResult.failure(CardOperationState.NO_ACCOUNT, "尚未绑定校园卡")
        if (current.state == CardAccountState.LOST) {
            return CardOperationResult.failure(CardOperationState.CARD_LOST, "卡片已经挂失")
        }
        if (current.state == CardAccountState.REPLACED) {
            // A REPLACED card is refused too, with the same CARD_LOST state as a card that is
            // already lost.
            return CardOperationResult.failure(CardOperationState.CARD_LOST, "补办后的新卡请勿重复挂失")
        }
        // Takes the time from the system clock, while recharge and consume accept it as a
        // parameter.
        val next = current.copy(state = CardAccountState.LOST, updatedAt = LocalDateTime.now())
        accountState = next
        return CardOperationResult.success(
            message = if (reason.isBlank()) "已挂失，请尽快补办" else "已挂失：$reason",
            payload = next,
        )
    }

    /** 补办：发放新卡号，状态回到 ACTIVE。余额与流水沿用。 */
    fun reissue(): CardOperationResult<CampusCardAccount> {
        val current = accountState ?: return CardOperationResult.failure(CardOperationState.NO_ACCOUNT, "尚未绑定校园卡")
        // Only ACTIVE is refused; any other state, such as LOST or FROZEN, returns to ACTIVE under
        // a bumped number.
        if (current.state == CardAccountState.ACTIVE) {
            return CardOperationResult.failure(CardOperationState.UNKNOWN_TRANSACTION, "卡片状态正常，无需补办")
        }
        val newCardNo = bumpCardNo(current.cardNo)
        val next = current.copy(cardNo = newCardNo, state = CardAccountState.ACTIVE, updatedAt = LocalDateTime.now())
        accountState = next
        return CardOperationResult.success("补办完成，新卡尾号 ${newCardNo.takeLast(4)}", next)
    }

    /** 模拟消费：从本地账户扣款，先扣补贴，不足部分再扣余额。 */
    fun consume(
        amountCents: Long,
        merchant: String,
        category: CardSpendCategory,
        channel: CardChannel = CardChannel.ONLINE_PAY,
        now: LocalDateTime = LocalDateTime.now(),
    ): CardOperationResult<CardTransaction> {
        val snapshot = accountState ?: return CardOperationResult.failure(CardOperationState.NO_ACCOUNT, "尚未绑定校园卡")
        // Any state other than ACTIVE is reported as CARD_LOST.
        if (snapshot.state != CardAccountState.ACTIVE) {
            return CardOperationResult.failure(CardOperationState.CARD_LOST, "卡片状态异常，消费被拒绝")
        }
        if (amountCents <= 0) {
            return CardOperationResult.failure(CardOperationState.INVALID_AMOUNT, "消费金额必须大于 0")
        }
        // Subsidy and balance together must cover the amount, and a shortfall also reports
        // INVALID_AMOUNT.
        if (snapshot.balanceCents + snapshot.subsidyCents < amountCents) {
            return CardOperationResult.failure(CardOperationState.INVALID_AMOUNT, "余额不足")
        }
        // Example: subsidy 300, balance 1000 and amount 500 take all 300 from subsidy and 200 from
        // balance, leaving balance 800 and subsidy 0.
        val useSubsidy = minOf(snapshot.subsidyCents, amountCents)
        val useBalance = amountCents - useSubsidy
        val next = snapshot.copy(
            balanceCents = snapshot.balanceCents - useBalance,
            subsidyCents = snapshot.subsidyCents - useSubsidy,
            updatedAt = now,
        )
        accountState = next
        val tx = CardTransaction(
            id = "tx-${ledger.size + 1}",
            occurredAt = now,
            amountCents = amountCents,
            direction = CardDirection.EXPENSE,
            channel = channel,
            merchant = merchant,
            category = category,
            balanceAfterCents = next.balanceCents + next.subsidyCents,
        )
        ledger += tx
        return CardOperationResult.success("消费成功", tx)
    }

    /** 退款：扣款金额退回到余额，并落一条收入流水，原交易标记为 refunded=true。 */
    fun refund(transactionId: String): CardOperationResult<CardTransaction> {
        val originalIndex = ledger.indexOfFirst { it.id == transactionId }
        if (originalIndex < 0) return CardOperationResult.failure(CardOperationState.UNKNOWN_TRANSACTION, "找不到该笔交易")
        val original = ledger[originalIndex]
        if (original.direction != CardDirection.EXPENSE) {
            return CardOperationResult.failure(CardOperationState.UNKNOWN_TRANSACTION, "只有消费可以退款")
        }
        // An expense that is already refunded is refused with TOO_FREQUENT, so each expense is
        // refunded at most once.
        if (original.refunded) {
            return CardOperationResult.failure(CardOperationState.TOO_FREQUENT, "该笔已退款")
        }
        val now = LocalDateTime.now()
        // The original entry is replaced in place with refunded set, so the ledger size and
        // existing ids stay the same.
        ledger[originalIndex] = original.copy(refunded = true)
        // The whole amount goes back to balance even when part was paid from subsidy, so refunding
        // the 500 example leaves balance 1300 and subsidy 0; nothing changes when no account is
        // bound.
        accountState = accountState?.let {
            it.copy(balanceCents = it.balanceCents + original.amountCents, updatedAt = now)
        }
        val refund = CardTransaction(
            id = "tx-${ledger.size + 1}",
            occurredAt = now,
            amountCents = original.amountCents,
            direction = CardDirection.INCOME,
            channel = original.channel,
            merchant = original.merchant,
            category = original.category,
            balanceAfterCents = (accountState?.let { it.balanceCents + it.subsidyCents }) ?: 0,
            note = "退款：${original.id}",
        )
        ledger += refund
        return CardOperationResult.success("已退款", refund)
    }

    /** 建议一档补充金额：余额低于 [thresholdCents] 时按 10 元向上取整给出建议（至少 10 元），否则 0。 */
    fun suggestedTopUpCents(thresholdCents: Long = 2_000): Long {
        val snapshot = accountState ?: return 0
        if (!snapshot.isLow(thresholdCents)) return 0
        // Only balance is compared, not subsidy. With threshold 2000, balance 1250 gives target
        // 750, which rounds up to 1000, and balance 500 gives 1500, which rounds up to 2000.
        val target = thresholdCents - snapshot.balanceCents
        return ((target + 999) / 1_000 * 1_000).coerceAtLeast(1_000)
    }

    /**
     * Uses the same 2000-cent threshold as the defaults of isLow and suggestedTopUpCents.
     */
    fun snapshot(): CardSnapshot = CardSnapshot(
        account = accountState,
        transactions = transactions(),
        orders = rechargeOrders(),
        lowBalanceThresholdCents = 2_000,
    )
}
