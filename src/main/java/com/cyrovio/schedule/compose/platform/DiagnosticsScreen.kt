/*
 * Renders a diagnostics page from a PlatformDiagnosticReport that the caller supplies. A top bar
 * shows the health score with a colored badge, and a scrolling list below it picks its content
 * from the loading and error flags. When neither flag applies, the list shows environment rows,
 * the sorted issues and a copyable text summary. The screen keeps no report state of its own:
 * callers pass in the report, flags and callbacks, and only the "copied" label flag is remembered
 * here.
 */
package com.cyrovio.schedule.compose.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.dsGroupGap
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.widget.WidgetTopBar
import com.cyrovio.schedule.core.data.platform.EnvironmentProbe
import com.cyrovio.schedule.core.data.platform.PlatformDiagnosticReport
import com.cyrovio.schedule.core.data.platform.PlatformDiagnostics

@Composable
fun DiagnosticsScreen(
    report: PlatformDiagnosticReport,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    onCopySummary: ((String) -> Unit)? = null,
) {
    // The caller's modifier is applied only to the background, not to the Column that follows it.
    PlatformPageBackground(modifier = modifier)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WidgetTopBar(
            title = "环境诊断",
            subtitle = "设备与集成能力体检",
            onBack = onBack,
            badgeText = report.healthScore.toString(),
            badgeKind = when {
                report.hasError -> DsBadgeKind.Error
                report.healthScore >= 80 -> DsBadgeKind.Success
                else -> DsBadgeKind.Warning
            },
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .consumeWindowInsets(WindowInsets.statusBars)
                .dsSafeHorizontal(),
            contentPadding = PaddingValues(
                start = 20.dp,
                end = 20.dp,
                top = 4.dp,
                bottom = DsInset.bottomFloatingPadding(24.dp),
            ),
            verticalArrangement = Arrangement.spacedBy(dsGroupGap),
        ) {
            // Only one branch renders, and loading is checked first. A non-null errorMessage is
            // therefore hidden while isLoading is true, and the report sections appear only when
            // there is neither.
            when {
                isLoading -> {
                    // Fixed keys let the LazyColumn tell the loading, error and report items apart
                    // when the state switches between branches.
                    item(key = "loading") {
                        PlatformLoadingState()
                    }
                }
                errorMessage != null -> {
                    item(key = "error") {
                        PlatformSectionCard(
                            title = "体检失败",
                        ) {
                            // onRetry is passed through unchanged and may be null.
                            PlatformErrorState(message = errorMessage, onRetry = onRetry)
                        }
                    }
                }
                else -> {
                    item(key = "env") {
                        PlatformSectionCard(
                            title = "运行环境",
                            subtitle = "这些数据决定了小组件与提醒能做到什么程度",
                            badgeText = "环境",
                        ) {
                            PlatformEnvironmentRows(report.environment)
                        }
                    }
                    item(key = "issues") {
                        // The issues are sorted inside the item lambda, so the sort runs again
                        // whenever this item recomposes.
                        val items = report.sortedIssues()
                        PlatformSectionCard(
                            title = "体检结论",
                            subtitle = if (items.isEmpty()) "没有发现问题，一切正常" else "共 ${items.size} 条",
                            badgeText = items.size.toString(),
                        ) {
                            if (items.isEmpty()) {
                                PlatformEmptyState(
                                    title = "一切正常",
                                    message = "系统能力、权限与后台限制都没有阻塞课表的正常使用。",
                                )
                            } else {
                                // A divider is drawn only before rows after the first, so three
                                // entries get two dividers and no trailing one.
                                items.forEachIndexed { index, entry ->
                                    if (index > 0) {
                                        DsDivider()
                                    }
                                    PlatformIssueRow(entry)
                                }
                            }
                        }
                    }
                    item(key = "summary") {
                        // The flag lives only in this item's composition via remember, not saved
                        // state. Once set, nothing here resets it to false.
                        var copied by remember { mutableStateOf(false) }
                        PlatformSectionCard(
                            title = "诊断摘要",
                            subtitle = "复制这段文字可以在反馈里贴上，方便定位问题",
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // maxLines caps only what is displayed. The copy action builds the
                                // full summary again on its own, so copied text can run past these
                                // 14 lines.
                                DsText(
                                    text = PlatformDiagnostics.summary(report),
                                    style = DsType.helper.copy(fontSize = 12.sp),
                                    maxLines = 14,
                                )
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    PlatformActionButton(
                                        label = if (copied) "已复制" else "复制摘要",
                                        onClick = {
                                            copied = true
                                            onCopySummary?.invoke(PlatformDiagnostics.summary(report))
                                        },
                                        primary = true,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Emits the probe's fields as label/value rows with a divider between each pair. The app version
 * row is the only optional one.
 */
@Composable
private fun PlatformEnvironmentRows(
    probe: EnvironmentProbe,
) {
    PlatformStatRow(label = "机型", value = probe.deviceLabel)
    DsDivider()
    PlatformStatRow(label = "系统", value = probe.osLabel)
    DsDivider()
    PlatformStatRow(
        label = "设备标识",
        value = listOf(probe.brand, probe.device).filter { item -> item.isNotBlank() }.joinToString(" / ").ifBlank { "—" },
    )
    DsDivider()
    PlatformStatRow(
        label = "屏幕",
        value = "${probe.widthDp} × ${probe.heightDp} dp${if (probe.isTablet) "（平板）" else ""}",
    )
    DsDivider()
    PlatformStatRow(label = "深浅色", value = if (probe.isDarkMode) "深色" else "浅色")
    DsDivider()
    PlatformStatRow(label = "省电模式", value = if (probe.isBatterySaver) "已开启" else "未开启")
    DsDivider()
    PlatformStatRow(label = "低内存设备", value = if (probe.isLowRamDevice) "是" else "否")
    DsDivider()
    PlatformStatRow(label = "网络", value = if (probe.hasNetwork) "已连接" else "离线")
    DsDivider()
    PlatformStatRow(label = "时区", value = probe.timeZoneId.ifBlank { "—" })
    DsDivider()
    PlatformStatRow(label = "区域", value = probe.locale.ifBlank { "—" })
    // The divider sits inside the check along with the row, so a blank version leaves no dangling
    // divider after the locale row.
    if (probe.appVersion.isNotBlank()) {
        DsDivider()
        PlatformStatRow(label = "应用版本", value = probe.appVersion)
    }
}
