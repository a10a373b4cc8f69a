/*
 * Shows the devices signed in to the sync account and routes every user action on them back to the
 * caller. The top bar, an optional error banner and one of three bodies (loading, empty or the
 * device list) are chosen from SyncDeviceListUiState alone. In the list body, each card gets its
 * callbacks already bound to that device's id, so SyncDeviceCard never handles ids itself. The
 * screen keeps no state of its own apart from the remembered scroll position, and every change
 * flows out through the lambdas passed in.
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
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal

/**
 * Stateless entry point: whichever device's deviceId is passed to onSyncWith, onTransferTo,
 * onTrustChange or onRemove, the caller must update state for the screen to change.
 */
@Composable
fun DeviceListScreen(
    state: SyncDeviceListUiState,
    onSyncWith: (String) -> Unit,
    onTransferTo: (String) -> Unit,
    onTrustChange: (String, SyncDeviceTrust) -> Unit,
    onRemove: (String) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // The outer column fills the screen, and the inner column takes the leftover height through
    // weight(1f), so only the list scrolls while the top bar stays put.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DsColor.bgPage)
            .dsSafeHorizontal(),
    ) {
        // The count counts every device, current one included; with an empty list countText is
        // null, and with three devices it reads "3 台".
        SyncTopBar(
            title = "设备列表",
            onBack = onBack,
            countText = state.devices.takeIf { it.isNotEmpty() }?.let { "${it.size} 台" },
        )

        // verticalScroll comes before both paddings, so the 20.dp sides and the bottom inset sit
        // inside the scrolled content and scroll with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = DsInset.bottomFloatingPadding(20.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The banner is drawn ahead of the when block, so an error can show together with the
            // loading, empty or list body.
            state.error?.let { SyncErrorBanner(it, onRetry = onRetry) }
            when {
                // Branch order matters: loading is checked first, so devices that are already
                // loaded are hidden behind the loading block while a reload runs.
                state.loading -> SyncStateBlock(
                    kind = SyncStateKind.Loading,
                    title = "正在读取设备列表",
                    desc = "稍等一下",
                )

                // Reached only when not loading and the list is empty; the block's action reuses
                // onRefresh.
                state.devices.isEmpty() -> SyncStateBlock(
                    kind = SyncStateKind.Empty,
                    title = "还没有其它设备",
                    desc = "在另一台设备登录同一个账号，它就会出现在这里",
                    actionText = "刷新",
                    onAction = onRefresh,
                )

                else -> {
                    // Only the first device flagged isCurrent is used; if none is flagged, the
                    // "本机" header still appears with no card under it.
                    val current = state.devices.firstOrNull { it.isCurrent }
                    DsSectionHeader("本机")
                    // The current device's card is built with allowRemove = false, so it never
                    // shows the remove button.
                    if (current != null) {
                        SyncDeviceCard(
                            device = current,
                            syncing = state.syncingDeviceId == current.deviceId,
                            onSync = { onSyncWith(current.deviceId) },
                            onTransfer = { onTransferTo(current.deviceId) },
                            onTrustChange = { onTrustChange(current.deviceId, it) },
                            onRemove = { onRemove(current.deviceId) },
                            allowRemove = false,
                        )
                    }

                    // filterNot drops every isCurrent device, so a second device flagged current
                    // would appear in neither section.
                    val others = state.devices.filterNot { it.isCurrent }
                    if (others.isNotEmpty()) {
                        // This count covers only the other devices; with four devices, one of them
                        // current, the top bar says "4 台" and this header says "3 台".
                        DsSectionHeader("其它设备", countText = "${others.size} 台")
                        // syncing is true only for the card whose id equals syncingDeviceId, so at
                        // most one card shows the in-progress label at a time.
                        others.forEach { device ->
                            SyncDeviceCard(
                                device = device,
                                syncing = state.syncingDeviceId == device.deviceId,
                                onSync = { onSyncWith(device.deviceId) },
                                onTransfer = { onTransferTo(device.deviceId) },
                                onTrustChange = { onTrustChange(device.deviceId, it) },
                                onRemove = { onRemove(device.deviceId) },
                                allowRemove = true,
                            )
                        }
                    }

                    SyncSecondaryButton(
                        text = "刷新设备列表",
                        onClick = onRefresh,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/** 单台设备卡片：名称 + 同步动作 + 移除。 */
@Composable
private fun SyncDeviceCard(
    device: SyncDeviceUi,
    syncing: Boolean,
    onSync: () -> Unit,
    onTransfer: () -> Unit,
    onTrustChange: (SyncDeviceTrust) -> Unit,
    onRemove: () -> Unit,
    allowRemove: Boolean,
) {
    // Card layout from top to bottom: identity row, three meta rows split by dividers, trust
    // buttons only while trust is Pending, then the action row.
    SyncCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40.dp rounded tile whose background and glyph tint are both switched by isCurrent
            // to mark this phone.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (device.isCurrent) DsColor.primarySoft else DsColor.bgPress),
                contentAlignment = Alignment.Center,
            ) {
                SyncGlyph(
                    kind = SyncGlyphKind.Device,
                    tint = if (device.isCurrent) DsColor.primary else DsColor.textHelper,
                    size = 20.dp,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank name falls back to deviceId, so the title is never empty; long names
                    // are cut to one line with an ellipsis.
                    DsText(
                        text = device.name.ifBlank { device.deviceId },
                        style = DsType.rowTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (device.isCurrent) {
                        Spacer(Modifier.width(6.dp))
                        DsBadge(text = "本机", kind = DsBadgeKind.Primary)
                    }
                }
                // A model of "X1" gives "X1 · 最后出现 <time>"; a blank model drops both the model and
                // the separator.
                val meta = buildString {
                    if (device.model.isNotBlank()) {
                        append(device.model)
                        append(" · ")
                    }
                    append("最后出现 ")
                    append(formatSyncTime(device.lastSeenAt))
                }
                DsText(
                    text = meta,
                    style = DsType.rowDesc,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        DsDivider(startInset = 14.dp)
        SyncMetaRow(label = "上次同步", value = formatSyncTime(device.lastSyncedAt))
        DsDivider(startInset = 14.dp)
        // pendingCount is shown as-is, so 5 becomes "5 项" and 0 becomes "0 项".
        SyncMetaRow(label = "待同步变更", value = "${device.pendingCount} 项")
        DsDivider(startInset = 14.dp)
        SyncMetaRow(
            label = "信任状态",
            value = device.trust.label,
            valueColor = when (device.trust) {
                SyncDeviceTrust.Trusted -> DsColor.successText
                SyncDeviceTrust.Pending -> DsColor.warningText
                SyncDeviceTrust.Blocked -> DsColor.errorText
            },
        )

        // Only a Pending device can be moved, to Trusted or to Blocked; Trusted and Blocked cards
        // get no trust buttons, so this screen cannot reverse either choice.
        if (device.trust == SyncDeviceTrust.Pending) {
            DsDivider(startInset = 14.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SyncSecondaryButton(
                    text = "信任这台设备",
                    onClick = { onTrustChange(SyncDeviceTrust.Trusted) },
                    modifier = Modifier.weight(1f),
                )
                SyncSecondaryButton(
                    text = "忽略",
                    onClick = { onTrustChange(SyncDeviceTrust.Blocked) },
                    modifier = Modifier.weight(1f),
                    danger = true,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While syncing, only the label and the primary style change; onSync stays attached,
            // so a tap during a sync still calls it.
            SyncSecondaryButton(
                text = if (syncing) "同步中…" else "立即同步",
                onClick = onSync,
                modifier = Modifier.weight(1f),
                primary = !syncing,
            )
            SyncSecondaryButton(
                text = "传输数据",
                onClick = onTransfer,
                modifier = Modifier.weight(1f),
            )
            // Remove appears only on cards in the other-devices section, where allowRemove is
            // true.
            if (allowRemove) {
                SyncMiniButton(
                    text = "移除",
                    onClick = onRemove,
                    danger = true,
                )
            }
        }
    }
}
