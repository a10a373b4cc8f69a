/*
 * Draws the sync history screen from a SyncHistoryUiState and sends every user action back through
 * the callbacks it is given. The only state it holds itself is the scroll position. Below the top
 * bar, a scrolling column shows, in order: an optional error banner, then either a loading block
 * or the stats card, the scope selector and the rows. When there are no rows, an empty-state block
 * takes their place. SyncHistoryCard picks each row's icon background from its status and its
 * glyph from its direction, then adds an error or retry footer when needed. SyncStatCell lays out
 * one value over its label.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsSegmented
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.core.data.sync.SyncDirection
import com.cyrovio.schedule.core.data.sync.SyncRunStatus

/** 同步历史：统计、筛选、记录卡片；空状态；失败重试；清空历史。 */
@Composable
fun SyncHistoryScreen(
    state: SyncHistoryUiState,
    onScopeChange: (SyncHistoryScope) -> Unit,
    onRetry: (String) -> Unit,
    onRefresh: () -> Unit,
    onClear: () -> Unit,
    onRetryLoad: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(DsColor.bgPage).dsSafeHorizontal(),
    ) {
        // The subtitle is null, so no count appears, unless totalCount is above zero.
        SyncTopBar(
            title = "同步历史",
            onBack = onBack,
            subtitle = if (state.totalCount > 0) "${state.totalCount} 条" else null,
        )

        // weight(1f) gives this column all the height left under the top bar, and only this part
        // scrolls. Its bottom padding comes from DsInset.bottomFloatingPadding called with 20.dp.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = DsInset.bottomFloatingPadding(20.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The banner comes before the loading check, so an error can show above the loading
            // block. Its retry calls onRetryLoad, not the per-row onRetry.
            state.error?.let { SyncErrorBanner(it, onRetry = onRetryLoad) }

            // return@Column leaves the column's content lambda early, so the stats, selector and
            // rows are all skipped while loading is true.
            if (state.loading) {
                SyncStateBlock(SyncStateKind.Loading, "正在读取同步记录", desc = "马上就好")
                return@Column
            }

            // The stats card is left out when totalCount is zero, for example on a fresh install
            // with no runs.
            if (state.totalCount > 0) {
                SyncCard {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each of the four cells gets weight 1f, so they share the row width
                        // equally.
                        SyncStatCell("总数", state.totalCount.toString(), DsColor.textTitle, Modifier.weight(1f))
                        SyncStatCell("成功", state.successCount.toString(), DsColor.successText, Modifier.weight(1f))
                        SyncStatCell("失败", state.failedCount.toString(), DsColor.errorText, Modifier.weight(1f))
                        SyncStatCell(
                            "流量",
                            formatSyncBytes(state.totalBytes),
                            DsColor.textBody,
                            Modifier.weight(1f),
                        )
                    }
                }
            }

            // Labels follow enum declaration order, which is the same order onSelect uses to map
            // an index back through entries[it]. Segment i therefore always matches entry i.
            val scopeLabels = SyncHistoryScope.entries.map { it.label }
            // indexOf gives -1 when the scope is not in entries; coerceAtLeast(0) turns that into
            // the first segment.
            val scopeIndex = SyncHistoryScope.entries.indexOf(state.scope).coerceAtLeast(0)
            DsSegmented(
                labels = scopeLabels,
                selectedIndex = scopeIndex,
                onSelect = { onScopeChange(SyncHistoryScope.entries[it]) },
            )

            // The empty title depends on the filter. With scope All and no rows it reads "no sync
            // records yet"; with any other scope it says the filter has no records.
            if (state.rows.isEmpty()) {
                SyncStateBlock(
                    kind = SyncStateKind.Empty,
                    title = if (state.scope == SyncHistoryScope.All) "还没有同步记录" else "这个筛选下没有记录",
                    desc = "同步过一次之后，这里会记下每次的成败与耗时",
                    actionLabel = "刷新",
                    onAction = onRefresh,
                )
            } else {
                // The meta counts only the rows held in state, so it can differ from the
                // totalCount shown in the top bar.
                DsSectionHeader(title = "记录", meta = "${state.rows.size} 条")
                // Each card's lambda captures its own row.id, so tapping retry on a card passes
                // that row's id to onRetry.
                state.rows.forEach { row ->
                    SyncHistoryCard(ui = row, onRetry = { onRetry(row.id) })
                }
                // The refresh and clear buttons appear only when rows exist. The empty state
                // offers its own refresh action instead.
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SyncSecondaryButton("刷新", onRefresh, modifier = Modifier.weight(1f))
                    SyncSecondaryButton("清空历史", onClear, modifier = Modifier.weight(1f), destructive = true)
                }
            }
        }
    }
}

@Composable
private fun SyncHistoryCard(ui: SyncHistoryRowUi, onRetry: () -> Unit) {
    SyncCard {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Failed and PartiallySucceeded share the error background. Retrying, Running and
            // Pending share the info background. Any other status falls back to bgPress.
            val iconBg = when (ui.status) {
                SyncRunStatus.Succeeded -> DsColor.successSoft
                SyncRunStatus.Failed, SyncRunStatus.PartiallySucceeded -> DsColor.errorSoft
                SyncRunStatus.Retrying, SyncRunStatus.Running, SyncRunStatus.Pending -> DsColor.infoSoft
                else -> DsColor.bgPress
            }
            // 按同步方向选择图形。
            val histKind = when (ui.direction) {
                SyncDirection.Upload -> SyncGlyphKind.Cloud
                SyncDirection.Download -> SyncGlyphKind.Inbox
                SyncDirection.DeviceTransfer -> SyncGlyphKind.Transfer
                else -> SyncGlyphKind.History
            }
            // A 36dp square with 12dp rounded corners shows the status colour behind the direction
            // glyph, centred.
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(iconBg),
                contentAlignment = Alignment.Center,
            ) {
                SyncGlyph(histKind, color = DsColor.textBody, size = 18.dp)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the text column take the width left between icon and badge. Each
            // line is capped at one line, so long titles end in an ellipsis instead of pushing the
            // badge off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                DsText(ui.title, type = DsType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                DsText(ui.subtitle, type = DsType.rowDesc, maxLines = 1, overflow = TextOverflow.Ellipsis)
                DsText(ui.timeLabel, type = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            }
            DsBadge(ui.statusLabel, syncStatusBadgeKind(ui.status))
        }
        // There are three footer cases. When errorLabel is set, a warning row shows the message on
        // up to two lines, plus a retry button if the row is retryable. When it is null but the
        // row is retryable, a hint row shows only the retry button. Otherwise there is no divider
        // or footer.
        if (ui.errorLabel != null) {
            DsDivider(startInset = 14.dp)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SyncGlyph(SyncGlyphKind.Warning, color = DsColor.errorText, size = 15.dp)
                Spacer(Modifier.width(8.dp))
                DsText(ui.errorLabel, type = DsType.helper.copy(color = DsColor.errorText), modifier = Modifier.weight(1f), maxLines = 2)
                if (ui.retryable) {
                    Spacer(Modifier.width(8.dp))
                    // While retrying is true, the label becomes "重试中…" and enabled is passed as
                    // false.
                    SyncMiniButton(
                        if (ui.retrying) "重试中…" else "重试",
                        onClick = onRetry,
                        enabled = !ui.retrying,
                    )
                }
            }
        } else if (ui.retryable) {
            DsDivider(startInset = 14.dp)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DsText("这条同步可以重试", type = DsType.helper.copy(color = DsColor.textHelper), modifier = Modifier.weight(1f))
                // This carries the same retrying rule as the error footer, so both retry buttons
                // look and behave alike.
                SyncMiniButton(
                    if (ui.retrying) "重试中…" else "重试",
                    onClick = onRetry,
                    enabled = !ui.retrying,
                )
            }
        }
    }
}

@Composable
private fun SyncStatCell(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    // The value sits above its label, both centred. Width comes from the caller's modifier, which
    // here is weight(1f).
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        DsText(value, type = DsType.title.copy(color = valueColor), maxLines = 1)
        DsText(label, type = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
    }
}
