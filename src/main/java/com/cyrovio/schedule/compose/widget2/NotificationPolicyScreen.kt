/*
 * Renders an editor for a notification policy, made of global rules, one card per notification
 * kind, and a simulator that runs `NotificationPolicyEngine` on a made-up request. The screen
 * keeps no policy state of its own. Every edit copies the normalized policy, changes one field,
 * normalizes the copy again and passes it to `onPolicyChange`, so an edit only shows once the
 * caller passes the new policy back in. Only the simulator's kind and minute offset are local
 * state. Saving hands the normalized policy, not the raw input, to `onSave`.
 */
package com.cyrovio.schedule.compose.widget2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsDropdownRow
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsPickerOption
import com.cyrovio.schedule.compose.uikit.DsSliderRow
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsGroupGap
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.widget.WidgetTopBar
import com.cyrovio.schedule.compose.widget.WidgetTopBarAction
import com.cyrovio.schedule.core.data.platform.NotificationAction
import com.cyrovio.schedule.core.data.platform.NotificationChannelTier
import com.cyrovio.schedule.core.data.platform.NotificationContext
import com.cyrovio.schedule.core.data.platform.NotificationDecision
import com.cyrovio.schedule.core.data.platform.NotificationDndMode
import com.cyrovio.schedule.core.data.platform.NotificationKind
import com.cyrovio.schedule.core.data.platform.NotificationKindRule
import com.cyrovio.schedule.core.data.platform.NotificationPolicy
import com.cyrovio.schedule.core.data.platform.NotificationPolicyEngine
import com.cyrovio.schedule.core.data.platform.NotificationPriority
import com.cyrovio.schedule.core.data.platform.NotificationRequest

@Composable
fun NotificationPolicyScreen(
    policy: NotificationPolicy,
    context: NotificationContext,
    onPolicyChange: (NotificationPolicy) -> Unit,
    onSave: (NotificationPolicy) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    errorMessage: String? = null
) {
    // Keyed on `policy`, so normalization runs again only when the caller passes a different
    // policy; everything below reads `normalizedPolicy` and never the raw argument.
    val normalizedPolicy = remember(policy) { policy.normalized() }
    // Simulator inputs live in plain `remember`, so they reset on configuration change and never
    // go into the policy that gets saved.
    var previewKind by remember { mutableStateOf(NotificationKind.CLASS_REMINDER) }
    var previewMinutes by remember { mutableStateOf(10f) }
    // Recomputed whenever the policy, kind, minute offset or context changes. The float offset is
    // cut to a whole number before it becomes seconds: 10.7f gives 10 and then 600 seconds, and
    // -30f gives -1800 seconds, a fire time in the past.
    val simulation = remember(normalizedPolicy, previewKind, previewMinutes, context) {
        NotificationPolicyEngine.simulate(
            policy = normalizedPolicy,
            request = NotificationRequest(
                kind = previewKind,
                fireAt = context.now.plusSeconds(previewMinutes.toLong() * 60L),
                title = "${previewKind.label} · 模拟",
                body = "这是一条用于验证策略的模拟通知"
            ),
            context = context
        )
    }

    Box(modifier = modifier.fillMaxSize().background(DsColor.bgPage)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The badge counts the kinds whose current rule is enabled, so turning a kind off in
            // its card lowers this number once the caller feeds the policy back.
            WidgetTopBar(
                title = "通知策略",
                subtitle = "免打扰 · 优先级 · 合并 · 冷却",
                onBack = onBack,
                badgeText = "${NotificationKind.entries.count { normalizedPolicy.rule(it).enabled }} 类",
                badgeKind = DsBadgeKind.Primary
            ) {
                // Saves the normalized copy, so whatever `normalized()` corrects is saved as well.
                WidgetTopBarAction("保存", onClick = { onSave(normalizedPolicy) }, primary = true)
            }

            // `weight(1f)` gives the list all the height left below the top bar. The bottom
            // padding goes through `DsInset` so the last card can clear any floating bottom UI.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .consumeWindowInsets(WindowInsets.statusBars).dsSafeHorizontal(),
                contentPadding = PaddingValues(
                    start = 20.dp, top = 4.dp,
                    end = 20.dp, bottom = DsInset.bottomFloatingPadding(24.dp)
                ),
                verticalArrangement = Arrangement.spacedBy(dsGroupGap)
            ) {
                // Only one state shows at a time. Loading takes precedence even when an error
                // message is also set, and the policy sections appear only when neither applies.
                if (isLoading) item(key = "loading", content = ComposableSingletonsNotificationPolicyScreenKt.`lambda$1981803308`)
                else if (errorMessage != null) item(key = "error") { DsGroupCard { StudioErrorState(errorMessage); DsGroupBottomSpacer() } }
                else {
                    item(key = "global") {
                        DsGroupCard {
                            StudioFieldHeader(title = "全局规则", subtitle = "对所有通知类型生效")
                            DsDivider()
                            // A picked key that matches no DND mode is ignored, because `find`
                            // returns null and `onPolicyChange` is not called.
                            DsDropdownRow(
                                label = "免打扰处理方式",
                                options = NotificationDndMode.entries.map { DsPickerOption(it.label, it.key) },
                                selectedKey = normalizedPolicy.dndMode.key,
                                onSelected = { key -> NotificationDndMode.entries.find { it.key == key }?.let { onPolicyChange(normalizedPolicy.copy(dndMode = it).normalized()) } },
                                description = "系统勿打扰开启时怎么对待提醒"
                            )
                            DsDivider()
                            // `toInt()` cuts the slider's float before the copy, and
                            // `normalized()` then gets the final say on the stored value.
                            DsSliderRow(
                                title = "全局冷却",
                                value = normalizedPolicy.globalCooldownMinutes.toFloat(),
                                onValueChange = { onPolicyChange(normalizedPolicy.copy(globalCooldownMinutes = it.toInt()).normalized()) },
                                valueRange = 0f..60f,
                                desc = "任何类型至少隔这么久才允许再提醒",
                                unit = " 分钟", steps = listOf(0f, 5f, 10f, 15f, 30f, 60f)
                            )
                            DsDivider()
                            // The lower bound is 1, not 0, so the slider itself never offers zero
                            // per hour. The steps list every whole number from 1 to 30.
                            DsSliderRow(
                                title = "每小时最多提醒",
                                value = normalizedPolicy.maxPerHour.toFloat(),
                                onValueChange = { onPolicyChange(normalizedPolicy.copy(maxPerHour = it.toInt()).normalized()) },
                                valueRange = 1f..30f,
                                desc = "防刷屏：超过就丢弃后续低优先级提醒",
                                unit = " 条", steps = (1..30).map { it.toFloat() }
                            )
                            DsDivider()
                            DsSwitchRow(
                                label = "合并同类提醒",
                                description = "窗口内的同类提醒合并成一条汇总",
                                checked = normalizedPolicy.mergeEnabled,
                                onCheckedChange = { onPolicyChange(normalizedPolicy.copy(mergeEnabled = it).normalized()) }
                            )
                            DsDivider()
                            // This switch and the dropdown above both write `dndMode`. It reads as
                            // on for both CRITICAL_ONLY and IGNORE, but turning it on always
                            // writes CRITICAL_ONLY and turning it off writes DEFER. So switching
                            // off and on again from IGNORE leaves CRITICAL_ONLY.
                            DsSwitchRow(
                                label = "免打扰时段内照常提醒关键通知",
                                description = "考试一类的高优先级通知始终放行",
                                checked = normalizedPolicy.dndMode == NotificationDndMode.CRITICAL_ONLY || normalizedPolicy.dndMode == NotificationDndMode.IGNORE,
                                onCheckedChange = { onPolicyChange(normalizedPolicy.copy(dndMode = if (it) NotificationDndMode.CRITICAL_ONLY else NotificationDndMode.DEFER).normalized()) }
                            )
                            DsGroupBottomSpacer()
                        }
                    }

                    item(key = "kinds-title") { StudioSectionTitle(title = "通知类型") }
                    // Items are keyed by `kind.key` so each card keeps its identity across
                    // recompositions. The edited rule is added to `rules` under its kind with
                    // `plus`; for a Map that replaces the kind's old entry. The whole policy is
                    // then normalized again.
                    items(NotificationKind.entries, key = { it.key }) { kind ->
                        NotificationKindCard(kind = kind, rule = normalizedPolicy.rule(kind),
                            onRuleChange = { onPolicyChange(normalizedPolicy.copy(rules = normalizedPolicy.rules + (kind to it)).normalized()) })
                    }

                    item(key = "simulator") {
                        DsGroupCard {
                            StudioFieldHeader(title = "策略模拟器", subtitle = "选一个类型，看看它会被怎么处理")
                            DsDivider()
                            // An unknown key keeps the current `previewKind` instead of clearing
                            // it.
                            DsDropdownRow(
                                label = "模拟的通知类型",
                                options = NotificationKind.entries.map { DsPickerOption(it.label, it.key) },
                                selectedKey = previewKind.key,
                                onSelected = { key -> previewKind = NotificationKind.entries.find { it.key == key } ?: previewKind }
                            )
                            DsDivider()
                            // The range starts at -30 so the simulator can test requests whose
                            // fire time has already passed. The float is kept as is here and cut
                            // to whole minutes only when `fireAt` is built.
                            DsSliderRow(
                                title = "触发时间",
                                value = previewMinutes,
                                onValueChange = { previewMinutes = it },
                                valueRange = -30f..120f, desc = "负数表示已经过去",
                                unit = " 分钟后", steps = listOf(-30f, -10f, 0f, 10f, 30f, 60f, 120f)
                            )
                            DsDivider()
                            // Shows the `simulation` computed above, so it follows both policy
                            // edits and simulator inputs without further calls.
                            NotificationDecisionCard(simulation)
                            DsGroupBottomSpacer()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows and edits one kind's rule. Each control emits a copy of `rule` with a single field
 * changed; this card never normalizes, since the caller's `onRuleChange` normalizes the whole
 * policy.
 */
@Composable
private fun NotificationKindCard(kind: NotificationKind, rule: NotificationKindRule, onRuleChange: (NotificationKindRule) -> Unit) {
    DsGroupCard {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                DsText(kind.label, DsType.rowTitle, maxLines = 2)
                Spacer(modifier = Modifier.height(3.dp))
                // This line shows the kind's built-in defaults, while the badge beside it shows
                // the tier set in the current rule, so the two can differ.
                DsText("默认提前 ${kind.defaultLeadMinutes} 分钟 · ${kind.defaultTier.label}",
                    DsType.rowDesc, maxLines = 2)
            }
            // The badge reflects `rule.tier`, which the channel-tier dropdown below changes.
            DsBadge(rule.tier.label, DsBadgeKind.Neutral)
        }
        DsDivider()
        DsSwitchRow(label = "启用「${kind.label}」", checked = rule.enabled,
            onCheckedChange = { onRuleChange(rule.copy(enabled = it)) })
        DsDivider()
        DsDropdownRow(label = "渠道分级",
            options = NotificationChannelTier.entries.map { DsPickerOption(it.label, it.key) },
            selectedKey = rule.tier.key,
            onSelected = { key -> NotificationChannelTier.entries.find { it.key == key }?.let { onRuleChange(rule.copy(tier = it)) } },
            description = "决定通知出现在哪个渠道、能否穿透勿扰")
        DsDivider()
        DsDropdownRow(label = "优先级", options = NotificationPriority.entries.map { DsPickerOption(it.label, it.key) },
            selectedKey = rule.priority.key,
            onSelected = { key -> NotificationPriority.entries.find { it.key == key }?.let { onRuleChange(rule.copy(priority = it)) } })
        DsDivider()
        // Float to Int cuts toward zero, so 14.9f is stored as 14 minutes before the caller
        // normalizes.
        DsSliderRow(title = "提前提醒", value = rule.leadMinutes.toFloat(),
            onValueChange = { onRuleChange(rule.copy(leadMinutes = it.toInt())) },
            valueRange = 0f..120f, unit = " 分钟", steps = listOf(0f, 5f, 10f, 15f, 30f, 60f, 120f))
        DsDivider()
        DsSliderRow(title = "同类冷却", value = rule.cooldownMinutes.toFloat(),
            onValueChange = { onRuleChange(rule.copy(cooldownMinutes = it.toInt())) },
            valueRange = 0f..120f, unit = " 分钟", steps = listOf(0f, 5f, 10f, 30f, 60f, 120f))
        DsDivider()
        // A value of 0 turns merging off for this kind, as the description says; the global merge
        // switch is a separate field in the policy.
        DsSliderRow(title = "合并窗口", value = rule.mergeWindowMinutes.toFloat(),
            onValueChange = { onRuleChange(rule.copy(mergeWindowMinutes = it.toInt())) },
            valueRange = 0f..120f, desc = "0 表示不合并",
            unit = " 分钟", steps = listOf(0f, 10f, 30f, 60f, 120f))
        DsGroupBottomSpacer()
    }
}

/**
 * Presents one engine decision: the action as a coloured badge, the reason text, a fixed table of
 * fields, and the merged body when there is one.
 */
@Composable
private fun NotificationDecisionCard(decision: NotificationDecision) {
    // Used as an expression, this `when` must cover every action, so a new `NotificationAction`
    // value needs a badge colour here before this compiles.
    val badgeKind = when (decision.action) {
        NotificationAction.DELIVER -> DsBadgeKind.Success
        NotificationAction.MERGE -> DsBadgeKind.Info
        NotificationAction.DEFER -> DsBadgeKind.Warning
        NotificationAction.SUPPRESS -> DsBadgeKind.Error
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText("决策结果", DsType.rowTitle.copy(fontSize = 14.sp), modifier = Modifier.weight(1f), maxLines = 1)
            DsBadge(decision.action.label, badgeKind)
        }
        DsText(decision.reason, DsType.body, maxLines = 4)
        // The order of this list sets the row order. A null `groupKey` shows as "无", and
        // `deliverAt` is printed with its own `toString()`.
        listOf("渠道" to decision.tier.label, "优先级" to decision.priority.label,
            "分组" to (decision.groupKey ?: "无"), "震动" to if (decision.vibrate) "开" else "关",
            "发送时刻" to decision.deliverAt.toString()).forEach { (k, v) ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                DsText(k, DsType.helper, modifier = Modifier.weight(1f), maxLines = 1)
                DsText(v, DsType.helper.copy(fontSize = 12.sp), maxLines = 1)
            }
        }
        // The merged-body box is drawn only when the decision carries a non-null `mergedBody`.
        decision.mergedBody?.let { body ->
            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DsColor.primarySoft)
                .border(DsElevation.hairline, DsColor.glassBorder, RoundedCornerShape(12.dp)).padding(12.dp)) {
                DsText(body, DsType.helper, maxLines = 4)
            }
        }
    }
}

/**
 * A public section heading used here for the kind list. The badge on the right appears only when
 * `badgeText` is non-null, and this screen never passes one.
 */
@Composable
fun StudioSectionTitle(title: String, badgeText: String? = null) {
    Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically) {
        DsText(title, DsType.sectionHeader, modifier = Modifier.weight(1f), maxLines = 1)
        if (badgeText != null) DsBadge(badgeText, DsBadgeKind.Neutral)
    }
}
