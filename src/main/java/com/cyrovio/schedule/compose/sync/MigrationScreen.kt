/*
 * Renders the data-migration screen from a single MigrationUiState snapshot and sends every user
 * action out through the callback parameters, keeping no state of its own. The scrolling body
 * shows one of three things: a loading block, an empty block when the chain has no steps, or the
 * full view with the version card, the chain list, an optional dry-run plan and an optional result
 * report. The apply button is only reachable inside the plan section, so a plan must be present in
 * state before migration can start. SyncMigrationStepRow draws every step row in the chain, plan
 * and report lists, ranking destructive above applied above current.
 */
package com.cyrovio.schedule.compose.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsCheckbox
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal

/**
 * Stateless screen: every value shown comes from state, and checkbox, buttons and retry only call
 * back, so nothing changes on screen until the caller passes a new state.
 */
@Composable
fun MigrationScreen(
    state: MigrationUiState,
    onVersionChange: (Int, Int) -> Unit,
    onPlan: () -> Unit,
    onApply: () -> Unit,
    onRollback: () -> Unit,
    onDestructiveAck: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // Page background and safe horizontal insets sit on the outer column, so the top bar and the
    // scrolling body share them.
    Column(modifier = Modifier.fillMaxSize().background(DsColor.bgPage).dsSafeHorizontal()) {
        // The chip shows the current version number with a "v" prefix, e.g. currentVersion 5 gives
        // "v5".
        SyncTopBar(
            title = "数据迁移",
            onBack = onBack,
            chip = "v${state.currentVersion}",
        )
        // 中段可滚动
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = DsInset.bottomFloatingPadding(20.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The error banner is drawn above whichever branch follows, including the loading
            // block, so retry stays reachable in every branch.
            state.error?.let { SyncErrorBanner(it, onRetry = onRetry) }
            when {
                // Loading is checked before chain emptiness, so an empty chain that is still
                // loading shows the loading block rather than the empty one.
                state.loading -> SyncStateBlock(SyncStateKind.Loading,
                    title = "正在读取迁移链", text = "马上就好")
                // An empty chain hides everything below, including any plan or report already in
                // state.
                state.chain.isEmpty() -> SyncStateBlock(SyncStateKind.Empty,
                    title = "没有可用的迁移链", text = "当前版本没有需要迁移的历史数据结构")
                else -> {
                    // 版本信息
                    DsSectionHeader("版本")
                    // Three version rows with dividers only between them, not after the last.
                    SyncCard {
                        SyncMetaRow("当前版本", "v${state.currentVersion}")
                        DsDivider(inset = 14.dp)
                        SyncMetaRow("来源版本", "v${state.fromVersion}")
                        DsDivider(inset = 14.dp)
                        SyncMetaRow("目标版本", "v${state.toVersion}")
                    }
                    // 回到当前版本 / 试运行
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Reports the pair (fromVersion, currentVersion) to the caller, e.g. from
                        // 3 and current 5 gives onVersionChange(3, 5).
                        SyncSecondaryButton(
                            "回到当前版本",
                            onClick = { onVersionChange(state.fromVersion, state.currentVersion) },
                            modifier = Modifier.weight(1f),
                        )
                        // Only asks the caller for a dry run; the plan section appears once the
                        // caller sets state.plan.
                        SyncSecondaryButton(
                            "试运行",
                            onClick = onPlan,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // 迁移链
                    DsSectionHeader("迁移链")
                    SyncCard {
                        // A divider goes before every row except the first, so three steps produce
                        // two dividers.
                        state.chain.forEachIndexed { i, step ->
                            if (i > 0) DsDivider(inset = 14.dp)
                            SyncMigrationStepRow(step)
                        }
                    }
                    // 计划（试运行结果）
                    state.plan?.let { plan ->
                        DsSectionHeader("迁移计划")
                        // A plan with a reason shows only that reason as a banner, in place of the
                        // summary card and step list. The checkbox and apply button below still
                        // render, and apply stays disabled because the reason is non-null.
                        if (plan.reason != null) {
                            SyncErrorBanner(plan.reason)
                        } else {
                            SyncCard {
                                SyncMetaRow("从", "v${plan.fromVersion}")
                                DsDivider(inset = 14.dp)
                                SyncMetaRow("到", "v${plan.toVersion}")
                                DsDivider(inset = 14.dp)
                                // Counts plan.steps, which is drawn separately from state.chain
                                // and need not match it.
                                SyncMetaRow("步骤数", "${plan.steps.size} 步")
                                DsDivider(inset = 14.dp)
                                SyncMetaRow(
                                    "是否丢数据",
                                    if (plan.hasDestructive) "会（需要确认）" else "不会",
                                    color = if (plan.hasDestructive) DsColor.warningText
                                    else DsColor.successText,
                                )
                            }
                            // Plan steps are laid out directly in the scrolling column, outside
                            // any SyncCard, using the same divider-between-rows rule.
                            plan.steps.forEachIndexed { i, step ->
                                if (i > 0) DsDivider(inset = 14.dp)
                                SyncMigrationStepRow(step)
                            }
                        }
                        // destructive 二次确认
                        if (plan.hasDestructive) {
                            // Shown only for destructive plans. The checkbox mirrors
                            // state.destructiveAcknowledged and only reports toggles, so the tick
                            // appears only after the caller updates state.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(DsRadius.card))
                                    .background(DsColor.warningSoft)
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Passing onDestructiveAck straight through hands the new checked
                                // value to the caller unchanged.
                                DsCheckbox(
                                    checked = state.destructiveAcknowledged,
                                    onCheckedChange = onDestructiveAck,
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    DsText("我知道这次迁移会丢掉部分旧数据", DsType.rowTitle)
                                    DsText("执行前会先留一个回滚点，迁移完还能退回来。",
                                        DsType.rowDesc)
                                }
                            }
                        }
                        // Enabled only when not running, the plan has no reason, and any
                        // destructive plan is acknowledged. Example: running false, reason null,
                        // hasDestructive true, acknowledged false gives disabled; ticking the box
                        // gives enabled. While running, the label switches and the button stays
                        // disabled.
                        SyncPrimaryButton(
                            if (state.running) "正在迁移…" else "执行迁移",
                            onClick = onApply,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.running && plan.reason == null &&
                                (!plan.hasDestructive || state.destructiveAcknowledged),
                        )
                    }
                    // 结果
                    state.report?.let { report ->
                        DsSectionHeader("迁移结果")
                        SyncCard {
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon tile shows a check on a success tint when report.errors
                                // is empty, otherwise a warning glyph on an error tint; warnings
                                // alone do not change it.
                                Box(
                                    modifier = Modifier.size(36.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(
                                            if (report.errors.isEmpty()) DsColor.successSoft
                                            else DsColor.errorSoft
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    SyncGlyph(
                                        if (report.errors.isEmpty()) SyncGlyphKind.Check
                                        else SyncGlyphKind.Warning,
                                        if (report.errors.isEmpty()) DsColor.successText
                                        else DsColor.errorText,
                                        18.dp,
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                // The summary takes the remaining row width and is capped at two
                                // lines.
                                DsText(report.summary, DsType.rowTitle,
                                    modifier = Modifier.weight(1f), maxLines = 2)
                            }
                            DsDivider(inset = 14.dp)
                            // Touched rows always shows, so every warning and error row below can
                            // safely start with a divider.
                            SyncMetaRow("涉及行数", "${report.touchedRows} 行")
                            // Warnings are listed first and then errors, one row each, each
                            // preceded by its own divider.
                            report.warnings.forEach {
                                DsDivider(inset = 14.dp)
                                SyncMetaRow("警告", it, color = DsColor.warningText)
                            }
                            report.errors.forEach {
                                DsDivider(inset = 14.dp)
                                SyncMetaRow("错误", it, color = DsColor.errorText)
                            }
                        }
                        // Report steps sit outside the card, like the plan steps, with dividers
                        // only between rows.
                        report.steps.forEachIndexed { i, step ->
                            if (i > 0) DsDivider(inset = 14.dp)
                            SyncMigrationStepRow(step)
                        }
                        // Rollback is offered if either the report says it can roll back or state
                        // already holds a rollback point, so either flag alone shows the button.
                        if (report.canRollback || state.hasRollbackPoint) {
                            SyncSecondaryButton(
                                "回滚到迁移前",
                                onClick = onRollback,
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                destructive = true,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one migration step: a round from→to marker, the summary text and at most one status badge,
 * with a step that is destructive, applied and current shown only as destructive.
 */
@Composable
private fun SyncMigrationStepRow(ui: MigrationStepUi) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RoundedCornerShape(50) is a 50 percent corner radius, making the 26 dp tile a circle.
        // The tint follows the same destructive > applied > current priority as the badge, and
        // falls back to the press colour when no flag is set.
        Box(
            modifier = Modifier.size(26.dp)
                .clip(RoundedCornerShape(50))
                .background(
                    when {
                        ui.destructive -> DsColor.warningSoft
                        ui.applied -> DsColor.successSoft
                        ui.current -> DsColor.primarySoft
                        else -> DsColor.bgPress
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Shows both versions as an arrow label, e.g. from 2 and to 3 gives "2→3", kept to one
            // line inside the small circle.
            DsText(
                "${ui.from}→${ui.to}",
                DsType.badge.copy(color = DsColor.textHelper),
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The weighted summary pushes the badge to the row end and is ellipsized after two lines.
        DsText(ui.summary, DsType.body, modifier = Modifier.weight(1f), maxLines = 2,
            overflow = TextOverflow.Ellipsis)
        // The first true flag wins, so a step that is both destructive and applied shows only the
        // data-loss badge; a step with no flags set gets no badge.
        when {
            ui.destructive -> DsBadge("丢数据", DsBadgeKind.Warning)
            ui.applied -> DsBadge("已执行", DsBadgeKind.Success)
            ui.current -> DsBadge("当前", DsBadgeKind.Primary)
        }
    }
}
