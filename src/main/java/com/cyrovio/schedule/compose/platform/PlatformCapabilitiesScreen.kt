/*
 * Renders a platform-capability page from a PlatformDiagnosticReport, with a top bar and a lazy
 * list below it. The list shows a loading item, an error card, or the health-score card followed
 * by one card per capability with a switch. The screen keeps no state of its own: a switch calls
 * onToggleCapability, and its position changes only when the caller passes in a new report.
 * PlatformCapabilitySummary shows a compact count badge with the first few rows for use elsewhere.
 * emptyPlatformReport builds a report straight from an environment probe through
 * PlatformDiagnostics.assemble.
 */
package com.cyrovio.schedule.compose.platform

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsSwitch
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsGroupGap
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.widget.WidgetTopBar
import com.cyrovio.schedule.core.data.platform.CapabilityReport
import com.cyrovio.schedule.core.data.platform.CapabilityStatus
import com.cyrovio.schedule.core.data.platform.EnvironmentProbe
import com.cyrovio.schedule.core.data.platform.PlatformCapability
import com.cyrovio.schedule.core.data.platform.PlatformDiagnosticReport
import com.cyrovio.schedule.core.data.platform.PlatformDiagnostics

/**
 * Capability keys whose switch is drawn disabled, so they cannot be flipped from this screen;
 * their checked state still follows the reported status.
 */
private val ALWAYS_ON_CAPABILITIES = setOf(
    PlatformCapability.APP_WIDGET.key,
    PlatformCapability.APP_WIDGET_RESIZE.key,
    PlatformCapability.APP_WIDGET_PIN.key,
    PlatformCapability.NOTIFICATION.key,
    PlatformCapability.NOTIFICATION_CHANNEL.key,
    PlatformCapability.HEADS_UP.key,
    PlatformCapability.SPLIT_SCREEN.key,
    PlatformCapability.QUICK_SETTINGS_TILE.key,
)

/**
 * Prebuilt composable lambdas that are invoked as item content: one for the loading item and one
 * for the heading item placed before the capability cards.
 */
private val loadingPlaceholder = ComposableSingletonsPlatformCapabilitiesScreen.lambda_462804692
private val groupPlaceholder = ComposableSingletonsPlatformCapabilitiesScreen.lambda_240960428

// ── 平台能力独立子页: 健康分 + 系统信息 + 能力分组列表 ──
@Composable
fun PlatformCapabilitiesScreen(
    report: PlatformDiagnosticReport,
    onToggleCapability: (PlatformCapability, Boolean) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    onOpenPermissionMatrix: (() -> Unit)? = null,
) {
    // The caller's modifier is applied only to the background; the column below always uses a
    // fresh fillMaxSize modifier.
    PlatformPageBackground(modifier)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The badge shows available over total, e.g. 7 of 10 gives "7/10". Its colour depends only
        // on the blocked count, so 7/10 with zero blocked is still Success.
        WidgetTopBar(
            title = "平台能力",
            subtitle = "系统集成可用性总览",
            onBack = onBack,
            badgeText = "${report.availableCapabilityCount}/${report.capabilities.size}",
            badgeKind =
                if (report.blockedCapabilityCount == 0) DsBadgeKind.Success else DsBadgeKind.Warning,
        ) {
            // The permission-matrix action appears only when the caller supplies a callback.
            if (onOpenPermissionMatrix != null) {
                PlatformActionButton(
                    label = "权限矩阵",
                    onClick = onOpenPermissionMatrix,
                )
            }
        }

        // 列表
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .consumeWindowInsets(WindowInsets.statusBars)
                .dsSafeHorizontal(),
            contentPadding = PaddingValues(
                start = 20.dp,
                top = 4.dp,
                end = 20.dp,
                bottom = DsInset.bottomFloatingPadding(24.dp),
            ),
            verticalArrangement = Arrangement.spacedBy(dsGroupGap),
        ) {
            // Loading takes priority over an error, and an error over the report, so isLoading
            // true with an errorMessage set still shows only the loading item.
            if (isLoading) {
                item(key = "loading") { loadingPlaceholder() }
            } else if (errorMessage != null) {
                // onRetry may be null and is passed on unchanged to the error state.
                item(key = "error") {
                    PlatformSectionCard(title = "检测失败") {
                        PlatformErrorState(message = errorMessage, onRetry = onRetry)
                    }
                }
            } else {
                // The score and counts are read precomputed from the report; the subtitle's
                // formula is not evaluated here.
                item(key = "score") {
                    PlatformSectionCard(
                        title = "健康分",
                        subtitle = "可用能力占比 × 80 分，问题项按严重度扣分",
                        badgeText = "${report.healthScore}/100",
                    ) {
                        PlatformStatRow("可用能力", "${report.availableCapabilityCount} 项")
                        DsDivider()
                        PlatformStatRow("受限能力", "${report.blockedCapabilityCount} 项")
                        DsDivider()
                        PlatformStatRow("设备", report.environment.deviceLabel)
                        DsDivider()
                        PlatformStatRow("系统", report.environment.osLabel)
                    }
                }

                // ── 平台能力列表 ──
                item(key = "group") { groupPlaceholder() }
                // Items are keyed by capability key so cards keep their identity when the report
                // is refreshed; LazyColumn rejects duplicate keys, so each key must be unique and
                // must differ from "score" and "group".
                items(report.capabilities, key = { it.capability.key }) { cap ->
                    PlatformSectionCard(
                        title = cap.capability.label,
                        subtitle = cap.capability.note,
                        badgeText = cap.status.label,
                    ) {
                        // The switch is on only for AVAILABLE, and every other status shows it
                        // off. A flip sends the requested value upward, and nothing moves until a
                        // new report arrives.
                        PlatformCapabilityRow(
                            report = cap,
                            trailing = {
                                CapabilityToggle(
                                    checked = cap.status == CapabilityStatus.AVAILABLE,
                                    enabled = cap.capability.key !in ALWAYS_ON_CAPABILITIES,
                                    onCheckedChange = { onToggleCapability(cap.capability, it) },
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Thin wrapper that fixes the switch's parameter order for the trailing slot.
 */
@Composable
private fun CapabilityToggle(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    DsSwitch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
}

@Composable
fun PlatformCapabilitySummary(
    capabilities: List<CapabilityReport>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsText(
                text = "可用能力",
                type = DsType.rowTitle,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // For example, 3 of 5 available gives "3/5" with Warning. An empty list gives "0/0"
            // with Success, because all{} is true on an empty list.
            DsBadge(
                text = "${capabilities.count { it.status == CapabilityStatus.AVAILABLE }}/${capabilities.size}",
                kind = if (capabilities.all { it.status == CapabilityStatus.AVAILABLE }) DsBadgeKind.Success else DsBadgeKind.Warning,
            )
        }
        // Only the first four reports are shown, in list order, with a divider after each one
        // including the last.
        capabilities.take(4).forEach { cap ->
            PlatformCapabilityRow(report = cap)
            DsDivider()
        }
        Spacer(Modifier.height(4.dp))
    }
}

// ── 辅助 ──
fun emptyPlatformReport(
    env: EnvironmentProbe = EnvironmentProbe(),
): PlatformDiagnosticReport = PlatformDiagnostics.assemble(env)
