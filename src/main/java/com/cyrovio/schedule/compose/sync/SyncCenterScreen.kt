/*
 * Renders the sync center as a stateless screen: every value comes from SyncCenterUiState, and
 * every user action goes out through a callback, so the only state kept here is the scroll
 * position. A fixed top bar sits above a scrolling column. That column shows an optional error
 * banner, then at most one of a loading block, an offline notice or a quota notice. After those
 * come the status card, an optional conflict entry, and cards for sync actions, auto-sync switches
 * and local device facts. SyncStatusCard turns the cloud phase into a badge kind. It adds a
 * progress bar only for busy phases and a quota bar only when a quota limit is known.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.MergeType
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.core.data.sync.CloudSyncPhase

/**
 * 同步中心：同步状态、冲突入口、手动同步与设备 / 传输 / 迁移 / 历史入口，
 * 以及自动同步设置和本机信息。
 */
@Composable
fun SyncCenterScreen(
    state: SyncCenterUiState,
    onSyncNow: () -> Unit,
    onOpenConflicts: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenTransfer: () -> Unit,
    onOpenMigration: () -> Unit,
    onOpenHistory: () -> Unit,
    onAutoSyncChange: (Boolean) -> Unit,
    onWifiOnlyChange: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DsColor.bgPage)
            .dsSafeHorizontal(),
    ) {
        // The trailing text appears only for a positive pending count, so 3 gives "3 项待同步" while 0
        // hides it.
        SyncTopBar(
            title = "同步中心",
            onBack = onBack,
            trailing = if (state.pendingCount > 0) "${state.pendingCount} 项待同步" else null,
        )

        // weight(1f) gives this column the height left under the top bar, so the bar stays fixed
        // while only this part scrolls. The paddings come after verticalScroll, so they belong to
        // the scrolled content and the bottom gap scrolls into view at the end.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = DsInset.bottomFloatingPadding(20.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The error banner is checked on its own, outside the chain below, so it can appear
            // together with the loading block or a phase notice.
            state.error?.let { SyncErrorBanner(message = it, onRetry = onRetry) }

            // Loading takes precedence: the offline and quota notices are considered only once
            // loading is false, and any other phase adds nothing here.
            if (state.loading) {
                SyncStateBlock(
                    kind = SyncStateKind.Loading,
                    title = "正在读取同步状态",
                    description = "稍等一下，马上就好",
                )
            } else if (state.phase == CloudSyncPhase.Offline) {
                // The count is shown even when it is zero, so an offline device with nothing
                // queued still reads "0 项变更".
                SyncNoticeBanner(
                    text = "当前没有网络，${state.pendingCount} 项变更已经排队，有网后会自动补上",
                )
            } else if (state.phase == CloudSyncPhase.QuotaExceeded) {
                SyncNoticeBanner(text = "云端空间不足，清理空间后同步才能继续")
            }

            // ── 同步状态卡 ─────────────────────────────────────────────
            SyncStatusCard(state)

            // ── 冲突入口 ───────────────────────────────────────────────
            if (state.conflictCount > 0) {
                // The conflict entry is added only for a positive conflict count and uses the
                // warning badge and tint to stand out from the plain rows below.
                SyncEntryRow(
                    title = "有 ${state.conflictCount} 处冲突待处理",
                    detail = "两台设备改了同一份数据的不同字段，逐字段选一下保留哪边",
                    onClick = onOpenConflicts,
                    badge = "去处理",
                    badgeKind = DsBadgeKind.Warning,
                    leading = { Icon(Icons.Outlined.MergeType, null, tint = DsColor.warning) },
                )
            }

            DsSectionHeader(title = "同步操作")
            SyncCard {
                // The row is disabled while a sync is running or the device is offline, so
                // onSyncNow cannot fire twice or without network. The detail text switches to a
                // progress message while syncing.
                SyncEntryRow(
                    title = "立即同步",
                    detail = if (state.syncing) "正在同步中…" else "把本机变更推上去，并把云端变更拉回来",
                    onClick = onSyncNow,
                    enabled = !state.syncing && state.online,
                    leading = { Icon(Icons.Outlined.Refresh, null, tint = DsColor.primary) },
                )
                DsDivider(inset = 14.dp)
                // As with history below, the count badge is dropped when the count is zero, so no
                // "0 台" badge is shown.
                SyncEntryRow(
                    title = "设备列表",
                    detail = "管理已登录过的设备，查看每台设备的同步状态",
                    onClick = onOpenDevices,
                    badge = if (state.knownDeviceCount > 0) "${state.knownDeviceCount} 台" else null,
                    leading = { Icon(Icons.Outlined.Devices, null, tint = DsColor.textMuted) },
                )
                DsDivider(inset = 14.dp)
                SyncEntryRow(
                    title = "设备间传输",
                    detail = "没有账号也能搬数据：生成传输包，另一台设备导入即可",
                    onClick = onOpenTransfer,
                    leading = { Icon(Icons.Outlined.Sync, null, tint = DsColor.textMuted) },
                )
                DsDivider(inset = 14.dp)
                SyncEntryRow(
                    title = "数据迁移",
                    detail = "升级数据结构、导入旧版本数据，都在这里做",
                    onClick = onOpenMigration,
                    leading = { Icon(Icons.Outlined.SwapHoriz, null, tint = DsColor.textMuted) },
                )
                DsDivider(inset = 14.dp)
                SyncEntryRow(
                    title = "同步历史",
                    detail = "每一次同步的成败与耗时，失败的可重试",
                    onClick = onOpenHistory,
                    badge = if (state.historyCount > 0) "${state.historyCount} 条" else null,
                    leading = { Icon(Icons.Outlined.History, null, tint = DsColor.textMuted) },
                )
            }

            DsSectionHeader(title = "自动同步")
            SyncCard {
                // Both switches are controlled: checked is read from state, so a tap only calls
                // the callback, and the switch moves once the caller supplies updated state.
                DsSwitchRow(
                    title = "自动同步",
                    checked = state.autoSync,
                    onCheckedChange = onAutoSyncChange,
                    description = "每次打开 App 时自动把变更同步到云端",
                )
                DsDivider(inset = 14.dp)
                DsSwitchRow(
                    title = "仅在 Wi-Fi 下同步",
                    checked = state.wifiOnly,
                    onCheckedChange = onWifiOnlyChange,
                    description = "避免用流量上传课表数据",
                )
            }

            DsSectionHeader(title = "本机")
            SyncCard {
                // ifBlank covers both empty and whitespace-only names with a fallback label. The
                // app version below uses a dash the same way.
                SyncMetaRow(
                    label = "设备名称",
                    value = state.deviceName.ifBlank { "未命名设备" },
                )
                DsDivider(inset = 14.dp)
                SyncMetaRow(
                    label = "应用版本",
                    value = state.appVersion.ifBlank { "—" },
                )
                DsDivider(inset = 14.dp)
                // The schema version is shown with a "v" prefix, so 3 displays as "v3".
                SyncMetaRow(
                    label = "数据结构版本",
                    value = "v${state.schemaVersion}",
                )
            }
        }
    }
}

/** 同步状态卡：阶段 + 进度 + 待同步 + 空间占用。 */
@Composable
private fun SyncStatusCard(state: SyncCenterUiState) {
    // Only five phases get a specific badge kind. Every other phase falls through to Info. Failed
    // and QuotaExceeded share Error, while Offline and WaitingRetry share Warning.
    val kind = when (state.phase) {
        CloudSyncPhase.Idle -> DsBadgeKind.Success
        CloudSyncPhase.Offline -> DsBadgeKind.Warning
        CloudSyncPhase.QuotaExceeded -> DsBadgeKind.Error
        CloudSyncPhase.Failed -> DsBadgeKind.Error
        CloudSyncPhase.WaitingRetry -> DsBadgeKind.Warning
        else -> DsBadgeKind.Info
    }
    SyncCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 14.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(DsColor.primarySoft),
                contentAlignment = Alignment.Center,
            ) {
                SyncGlyph(SyncGlyphKind.Cloud, tint = DsColor.primary, size = 20.dp)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The same phase label drives this title and the badge on the right, which differ
                // only in the colour chosen by kind.
                DsText(state.phase.label, style = DsType.rowTitle, maxLines = 1)
                // The timestamp goes through formatSyncTime, and maxLines = 1 keeps the header row
                // at a fixed height.
                DsText(
                    text = "上次同步：${formatSyncTime(state.lastSyncedAt)}",
                    style = DsType.rowDesc,
                    maxLines = 1,
                )
            }
            DsBadge(state.phase.label, kind)
        }

        // The progress bar is shown only while phase.busy is true, so an idle or failed card has
        // no empty bar.
        if (state.phase.busy) {
            Spacer(Modifier.height(10.dp))
            SyncProgressBar(progress = state.progress, modifier = Modifier.padding(horizontal = 14.dp))
        }

        // The phase strip is drawn for every phase, whether or not the progress bar is present.
        SyncPhaseStrip(state.phase)

        DsDivider(inset = 14.dp)
        // The count and byte size share one row, so pendingCount 5 with pendingBytes formatted as
        // "12 KB" reads "5 项（12 KB）".
        SyncMetaRow(
            label = "待同步",
            value = "${state.pendingCount} 项（${formatSyncBytes(state.pendingBytes)}）",
        )
        // The quota block is added only for a positive limit, so with a zero or negative limit the
        // used/limit text and SyncQuotaBar are never built.
        if (state.quotaLimitBytes > 0) {
            DsDivider(inset = 14.dp)
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText("云端空间", style = DsType.rowDesc, modifier = Modifier.weight(1f))
                    DsText(
                        text = "${formatSyncBytes(state.quotaUsedBytes)} / ${formatSyncBytes(state.quotaLimitBytes)}",
                        style = DsType.helper.copy(color = DsColor.textBody),
                    )
                }
                Spacer(Modifier.height(6.dp))
                SyncQuotaBar(used = state.quotaUsedBytes, limit = state.quotaLimitBytes)
            }
        }
    }
}
