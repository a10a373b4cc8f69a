/*
 * Renders a permission matrix screen from a list of rows, one per permission, each mapping
 * capabilities to a status. The public screen puts a top bar over a lazy list, and that list shows
 * exactly one of four states: loading, error, empty, or a legend followed by one card per row.
 * Each card keeps its own expand flag, shows one fixed-width status cell per capability, and, once
 * expanded, offers a request button that passes the permission key back through
 * `onRequestPermission`. A separate header composable lays out capability labels with the same
 * 96dp column width and 4dp spacing that the cards use.
 */
package com.cyrovio.schedule.compose.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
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
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupGap
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.widget.WidgetTopBar
import com.cyrovio.schedule.core.data.platform.CapabilityStatus
import com.cyrovio.schedule.core.data.platform.PermissionMatrixRow
import com.cyrovio.schedule.core.data.platform.PermissionRequirement
import com.cyrovio.schedule.core.data.platform.PlatformCapability
import com.cyrovio.schedule.core.data.platform.PlatformDiagnosticReport

@Composable
fun PermissionMatrixScreen(
    report: PlatformDiagnosticReport,
    matrix: List<PermissionMatrixRow>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    onRequestPermission: ((String) -> Unit)? = null
) {
    // The caller's modifier goes only to the background; the Column below fills whatever parent
    // holds both of them.
    PlatformPageBackground(modifier = modifier)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The badge counts `matrix.size` even while loading or after an error, so it can show a
        // stale or zero count.
        WidgetTopBar(
            title = "权限矩阵",
            subtitle = "谁需要哪个权限，缺了会怎样",
            onBack = onBack,
            badgeText = "${matrix.size} 条",
            badgeKind = DsBadgeKind.Neutral
        )

        // `weight(1f)` gives the list all the height left below the top bar. Consuming the
        // status-bar inset stops content inside the list from applying that inset again.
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
                bottom = DsInset.bottomFloatingPadding(24.dp)
            ),
            verticalArrangement = Arrangement.spacedBy(DsGroupGap)
        ) {
            // Branch order sets priority. If `isLoading` is true and `errorMessage` is also set,
            // only the loading item appears, and the empty message appears only when neither of
            // those applies.
            when {
                isLoading -> {
                    item(key = "loading") {
                        PlatformLoadingState(message = "读取权限矩阵")
                    }
                }

                errorMessage != null -> {
                    item(key = "error") {
                        PlatformSectionCard(title = "读取失败") {
                            PlatformErrorState(message = errorMessage, onRetry = onRetry)
                        }
                    }
                }

                matrix.isEmpty() -> {
                    item(key = "empty") {
                        PlatformEmptyState(
                            title = "暂无权限项",
                            message = "当前未声明权限或无功能模块"
                        )
                    }
                }

                else -> {
                    item(key = "legend") {
                        PlatformSectionCard(title = "说明") {
                            DsText(
                                text = "功能按列展开，权限按行对照。点击红色格可申请对应权限。",
                                style = DsType.helper,
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
                            )
                        }
                    }

                    // Items are keyed by permission key so each card keeps its state when rows are
                    // reordered. Duplicate keys in `matrix` would make LazyColumn throw.
                    items(
                        count = matrix.size,
                        key = { index -> matrix[index].permission.key }
                    ) { index ->
                        val row = matrix[index]
                        PermissionMatrixCard(row = row, onRequestPermission = onRequestPermission)
                    }
                }
            }
        }
    }
}

@Composable
private fun PermissionMatrixCard(
    row: PermissionMatrixRow,
    onRequestPermission: ((String) -> Unit)?
) {
    // The flag is keyed on the permission key, so it resets to collapsed if a different permission
    // is shown in this slot. It uses plain `remember`, so it does not survive the card leaving
    // composition.
    var expanded by remember(row.permission.key) { mutableStateOf(false) }

    PlatformSectionCard(
        title = row.permission.label,
        subtitle = row.permission.purpose,
        badgeText = riskLabel(row.permission)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Feature columns
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // `states` is destructured as map entries, so the columns follow the map's
                // iteration order. Each column is 96dp wide and the row scrolls sideways; for
                // example, 4 capabilities need 4×96 + 3×4 = 396dp.
                row.states.forEach { (capability, status) ->
                    Column(
                        modifier = Modifier.width(96.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The label is capped at two lines so that columns stay roughly the same
                        // height.
                        DsText(
                            text = capability.label,
                            style = DsType.badge.copy(color = DsColor.textHelper, fontSize = 11.sp),
                            maxLines = 2
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        PlatformMatrixCell(
                            status = status,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            // Expand / collapse
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DsText(
                    text = if (expanded) "收起详情" else "展开详情",
                    style = DsType.helper.copy(color = DsColor.primary),
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
                // This counts every capability not included in `availableCount`. For example, 5
                // states with 3 available gives "2 项受限". Any status that is neither available nor
                // BLOCKED is counted here too, unlike the BLOCKED-only filter further down.
                val blockedCount = row.availableCount.let { row.states.size - it }
                // The badge depends on `row.hasBlocked`, not on `blockedCount`, so the two must
                // agree for the number to make sense.
                if (row.hasBlocked) {
                    DsBadge(
                        text = "${blockedCount} 项受限",
                        kind = DsBadgeKind.Warning
                    )
                }
            }

            // Details are composed only while expanded, so collapsed cards skip the fallback text
            // and the button entirely.
            if (expanded) {
                DsDivider()
                DsText(text = "缺了会怎样", style = DsType.sectionHeader)
                DsText(text = row.permission.fallback, style = DsType.helper, maxLines = 6)

                // Only entries whose status is exactly BLOCKED count toward showing the request
                // button.
                val blockedOnes = row.states.filter { it.value == CapabilityStatus.BLOCKED }
                // The button needs both at least one blocked capability and a non-null callback.
                // It passes `permission.key`, not the label, to the caller.
                if (blockedOnes.isNotEmpty() && onRequestPermission != null) {
                    Spacer(modifier = Modifier.height(6.dp))
                    PlatformActionButton(
                        label = "申请「${row.permission.label}」",
                        onClick = { onRequestPermission(row.permission.key) },
                        primary = true
                    )
                }
            }
        }
    }
}

/**
 * The card badge shows the label of the requirement's risk level.
 */
private fun riskLabel(requirement: PermissionRequirement): String =
    requirement.risk.label

// Column header row for the matrix
@Composable
fun PermissionMatrixHeaderRow(
    capabilities: List<PlatformCapability>,
    modifier: Modifier = Modifier
) {
    // The 96dp box width and 4dp spacing match the cells in `PermissionMatrixCard`, so the headers
    // line up with the card columns when both use the same capability order.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // One header box is drawn for each capability in the order given. An empty list produces
        // an empty row.
        capabilities.forEach { capability ->
            Box(
                modifier = Modifier
                    .width(96.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(DsColor.bgPress)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                DsText(
                    text = capability.label,
                    style = DsType.badge.copy(color = DsColor.textBody, fontSize = 11.sp),
                    maxLines = 2
                )
            }
        }
    }
}
