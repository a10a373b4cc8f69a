/*
 * Decides, with no side effects, whether a notification request is suppressed, deferred, merged or
 * delivered. evaluate runs a fixed chain of checks and returns at the first one that applies: rule
 * switch, blocked channel, do-not-disturb or quiet hours, cooldown, hourly cap, then merge;
 * otherwise it delivers. evaluateAll replays requests in time order and appends every decision
 * whose willNotify is true to a working history, so later requests are judged against earlier
 * ones. simulate only delegates to evaluate.
 */
package com.cyrovio.schedule.core.data.platform

import java.time.Duration
import java.time.Instant

/**
 * 通知策略引擎：纯函数式判定。
 *
 * 给定策略、一条待发请求与上下文，输出发送决策。整个引擎不触碰 Android、不读写存储
 * （静默/推迟/冷却/每小时上限/合并/升级/分组）。
 */
object NotificationPolicyEngine {

    /** 评估单条请求 [request] 是否、如何发送。 */
    fun evaluate(
        policy: NotificationPolicy,
        request: NotificationRequest,
        context: NotificationContext
    ): NotificationDecision {
        val p = policy.normalized()
        val rule = p.rule(request.kind)
        // Request overrides replace the rule's tier and priority. The resulting tier is the one
        // checked against blocked tiers and DND bypass below.
        val tier = request.tierOverride ?: rule.tier
        val priority = request.priorityOverride ?: rule.priority
        val groupKey = request.effectiveGroupKey(rule)

        // 0) 规则级总开关
        if (!rule.enabled) {
            return decision(
                NotificationAction.SUPPRESS, request.fireAt, tier, priority, rule, groupKey,
                reason = "「${request.kind.label}」已被关闭"
            )
        }

        // 0.5) 渠道级总开关：整个渠道被关闭，任何情况下都不放行
        if (tier in context.blockedTiers) {
            return decision(
                NotificationAction.SUPPRESS, request.fireAt, tier, priority, rule, groupKey,
                reason = "渠道「${tier.label}」已被用户禁用"
            )
        }

        // 1) 免打扰 / 静默时段
        if (context.dndEnabled) {
            // This branch runs only when system DND is on. Quiet hours are then consulted only in
            // DEFER mode, and IGNORE falls through to the cooldown checks.
            when (p.dndMode) {
                NotificationDndMode.IGNORE -> Unit
                NotificationDndMode.SUPPRESS -> return decision(
                    NotificationAction.SUPPRESS, request.fireAt, tier, priority, rule, groupKey,
                    reason = "系统勿打扰开启且策略为静默丢弃"
                )
                // Tiers that can bypass DND skip this return and continue to the later checks.
                NotificationDndMode.CRITICAL_ONLY -> {
                    if (!tier.canBypassDnd) {
                        return decision(
                            NotificationAction.SUPPRESS, request.fireAt, tier, priority, rule, groupKey,
                            reason = "勿打扰开启且仅放行关键级通知"
                        )
                    }
                }
                NotificationDndMode.DEFER -> {
                    if (!tier.canBypassDnd) {
                        // Without quiet hours the delay is defaultDeferMinutes, at least one
                        // minute: 0 gives 60 seconds, 15 gives 900 seconds.
                        val next = if (p.quietHours.isEnabled) p.quietHours.nextAllowed(request.fireAt)
                        else request.fireAt.plusSeconds(p.defaultDeferMinutes.coerceAtLeast(1) * 60L)
                        return decision(
                            NotificationAction.DEFER, next, tier, priority, rule, groupKey,
                            reason = "免打扰时段内，推迟到 $next"
                        )
                    }
                }
            }
        } else if (p.quietHours.isQuiet(request.fireAt) && !tier.canBypassDnd) {
            // Reached only when system DND is off; tiers that can bypass DND are not deferred.
            val next = p.quietHours.nextAllowed(request.fireAt)
            return decision(
                NotificationAction.DEFER, next, tier, priority, rule, groupKey,
                reason = "处于免打扰时段，推迟到 $next"
            )
        }

        // 2) 冷却窗口：同 kind 在冷却期内已提醒过则跳过
        val cooldownMinutes = maxOf(rule.cooldownMinutes, p.globalCooldownMinutes)
        // The stricter of the rule and global cooldowns applies (rule 10, global 30 gives 30); 0
        // disables the check.
        if (cooldownMinutes > 0) {
            // Entries later than fireAt are ignored. toMinutes truncates, so with a 30-minute
            // cooldown an entry 29 min 59 s old (29) suppresses, while one exactly 30 minutes old
            // does not.
            val inCooldown = context.history.any {
                it.kind == request.kind &&
                    !it.deliveredAt.isAfter(request.fireAt) &&
                    Duration.between(it.deliveredAt, request.fireAt).toMinutes() < cooldownMinutes
            }
            if (inCooldown) {
                return decision(
                    NotificationAction.SUPPRESS, request.fireAt, tier, priority, rule, groupKey,
                    reason = "冷却中（$cooldownMinutes 分钟内已提醒过同类）"
                )
            }
        }

        // 3) 每小时数量上限
        if (context.deliveredInLastHour() >= p.maxPerHour) {
            // Unlike the DND and quiet-hours checks, the hourly cap applies even to tiers that can
            // bypass DND.
            return decision(
                NotificationAction.SUPPRESS, request.fireAt, tier, priority, rule, groupKey,
                reason = "已达每小时上限 ${p.maxPerHour} 条"
            )
        }

        // 4) 合并：同分组键在合并窗口内已有通知时，并入汇总而非再发一条
        if (p.mergeEnabled && rule.mergeWindowMinutes > 0 && groupKey != null) {
            val windowMinutes = Duration.ofMinutes(rule.mergeWindowMinutes.toLong()).toMinutes()
            // Only entries of the same kind and group whose age in whole minutes is 0 to window-1
            // count. With a 5-minute window, an entry 4 min 50 s old (4) is counted, and future
            // entries (negative age) are not.
            val existing = context.history.filter {
                it.kind == request.kind && it.groupKey == groupKey &&
                    Duration.between(it.deliveredAt, request.fireAt).toMinutes() in 0 until windowMinutes
            }
            if (existing.isNotEmpty()) {
                // The count includes the current request, so two earlier entries give 3.
                val mergedCount = existing.size + 1
                // The template receives the merged count as its first argument and the kind label
                // as its second.
                val summary = String.format(p.summaryTemplate, mergedCount, request.kind.label)
                return decision(
                    NotificationAction.MERGE, request.fireAt, tier, priority, rule, groupKey,
                    reason = "与 $mergedCount 条同类通知合并"
                ).copy(mergedCount = mergedCount, mergedBody = summary)
            }
        }

        // 5) 放行
        return decision(
            NotificationAction.DELIVER, request.fireAt, tier, priority, rule, groupKey,
            reason = "正常发送"
        )
    }

    /**
     * 批量评估：按触发时间排序，并将会发出通知的决策项记入虚拟历史，
     * 供后续请求参与冷却/每小时上限/合并 判定。返回按触发时间排序的决策列表。
     */
    fun evaluateAll(
        policy: NotificationPolicy,
        requests: List<NotificationRequest>,
        context: NotificationContext
    ): List<NotificationDecision> {
        // sortedBy is stable, so requests with equal fireAt keep their input order.
        val ordered = requests.sortedBy { it.fireAt }
        // A new mutable copy, so the caller's history is never modified. Every iteration's context
        // shares this growing list.
        val fired = context.history.toMutableList()
        val results = ArrayList<NotificationDecision>(ordered.size)
        for (request in ordered) {
            val ctx = context.copy(history = fired)
            val decision = evaluate(policy, request, ctx)
            if (decision.willNotify) {
                // The entry is recorded at deliverAt rather than fireAt.
                fired += NotificationHistoryEntry(
                    kind = request.kind,
                    deliveredAt = decision.deliverAt,
                    groupKey = decision.groupKey,
                    title = request.title
                )
            }
            // Every decision is returned, suppressed ones included, in fireAt order rather than
            // input order.
            results += decision
        }
        return results
    }

    /** 模拟：返回某单条请求的决策。 */
    fun simulate(
        policy: NotificationPolicy,
        request: NotificationRequest,
        context: NotificationContext
    ): NotificationDecision = evaluate(policy, request, context)

    /**
     * Escalation always comes from the rule, but vibrate is set only for DELIVER. MERGE, DEFER and
     * SUPPRESS decisions never vibrate.
     */
    private fun decision(
        action: NotificationAction,
        at: Instant,
        tier: NotificationChannelTier,
        priority: NotificationPriority,
        rule: NotificationKindRule,
        groupKey: String?,
        reason: String
    ) = NotificationDecision(
        action = action,
        deliverAt = at,
        tier = tier,
        priority = priority,
        escalation = rule.escalation,
        vibrate = rule.vibrate && action == NotificationAction.DELIVER,
        groupKey = groupKey,
        reason = reason
    )
}
