/*
 * Renders the dorm page as one lazy list: a header card with the bound room's figures and four tab
 * chips, then the section for the selected tab (buildings and room detail, repair tickets, utility
 * bills, or access records), then a trailing spacer. All data comes in as parameters and every
 * action goes out through a callback. The screen itself keeps only UI state: the selected tab,
 * whether the repair sheet is shown, and the abnormal-only filter for access records. The repair
 * sheet collects a category, a title and a detail, closes itself, and then hands the values to
 * onSubmitRepair. Small helpers at the end map repair states to badge kinds, list a building's
 * facilities and format usage numbers.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsBottomSheet
import com.cyrovio.schedule.compose.uikit.DsColors
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.AccessRecord
import com.cyrovio.schedule.core.data.campus.AccessResult
import com.cyrovio.schedule.core.data.campus.DormBuilding
import com.cyrovio.schedule.core.data.campus.DormRoom
import com.cyrovio.schedule.core.data.campus.RepairCategory
import com.cyrovio.schedule.core.data.campus.RepairState
import com.cyrovio.schedule.core.data.campus.RepairTicket
import com.cyrovio.schedule.core.data.campus.UtilityBill
import java.util.Locale

/**
 * Every list and flag is read-only input, so ticket, bill and access changes show up only after
 * the caller passes new lists back in. The counts below are recomputed on each recomposition from
 * those lists.
 */
@Composable
fun CampusDormScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    buildings: List<DormBuilding> = emptyList(),
    currentRoom: DormRoom? = null,
    currentBuilding: DormBuilding? = null,
    tickets: List<RepairTicket> = emptyList(),
    bills: List<UtilityBill> = emptyList(),
    accessRecords: List<AccessRecord> = emptyList(),
    onSubmitRepair: (RepairCategory, String, String) -> Unit = { _, _, _ -> },
    onCancelRepair: (String) -> Unit = {},
    onPayBill: (String) -> Unit = {},
    onOpenRoom: (DormRoom) -> Unit = {},
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // Holds the index into tabs: 0 rooms, 1 repairs, 2 bills, 3 access. Each `if (tab == n)` block
    // below depends on that order, so reordering tabs means renumbering those blocks. Because it
    // uses remember and not a saveable state, it goes back to 0 whenever the screen leaves
    // composition.
    var tab by remember { mutableIntStateOf(0) }
    var showRepairDialog by remember { mutableStateOf(false) }
    var onlyAbnormal by remember { mutableStateOf(false) }
    val tabs = listOf("房间", "报修", "账单", "门禁")

    // The same open-ticket count feeds both the scaffold badge and the repair section header.
    val openCount = tickets.count { it.open }
    // Adds up totalCents of unpaid bills only. For example, bills of 1200 (paid), 3550 and 800
    // (both unpaid) give 4350. An empty list gives 0, which the bill header shows as settled.
    val unpaidCents = bills.filterNot(UtilityBill::paid).sumOf(UtilityBill::totalCents)
    // Any result other than GRANTED counts as abnormal. The access filter at 279 uses this same
    // predicate, so with the filter on, the list length equals this count.
    val deniedCount = accessRecords.count { it.result != AccessResult.GRANTED }

    CampusScaffold(
        title = "宿舍",
        onBack = onBack,
        modifier = modifier,
        subtitle = currentBuilding?.name ?: "未绑定宿舍",
        trailing = {
            if (openCount > 0) DsBadge("未结 $openCount", DsBadgeKind.Warning)
        },
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // 数据状态：加载 / 失败（可重试）/ 无房间且无楼栋
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = currentRoom == null && buildings.isEmpty(),
                        loadingText = "正在加载宿舍信息…",
                        errorTitle = "宿舍数据加载失败",
                        emptyTitle = "还没有宿舍信息",
                        emptyMessage = "绑定宿舍后，这里会显示房间、报修、账单与门禁记录。",
                    ) {
                        Column {
                            // Each metric falls back to 0 or the unbound label when currentRoom or
                            // currentBuilding is null, so the header still renders when only
                            // buildings have loaded.
                            CampusStatHead(
                                title = "我的房间",
                                primaryValue = currentRoom?.roomNumber ?: "未绑定",
                                subtitle = currentBuilding?.let { "${it.name} · ${it.policy.label}" },
                                metrics = listOf(
                                    CampusMetric("床位", "${currentRoom?.bedCount ?: 0}"),
                                    CampusMetric("空床", "${currentRoom?.freeBeds ?: 0}"),
                                    CampusMetric("到教学楼", "${currentBuilding?.distanceToTeachingMeters ?: 0}m"),
                                    CampusMetric("未缴水电", yuanLabel(unpaidCents)),
                                ),
                            )
                            Spacer(Modifier.height(10.dp))
                            // The chips report the tapped index straight into tab, which picks
                            // which of the blocks below gets composed.
                            CampusFilterChips(tabs, tab, { tab = it })
                        }
                    }
                }
            }

            // 房间 Tab
            if (tab == 0) {
                item {
                    CampusSectionHeader(
                        "楼栋", trailing = "${buildings.size} 栋",
                    )
                }
                // Items are keyed by id, and Compose throws on duplicate keys in a lazy list.
                // Building ids must therefore be unique, and the same holds for tickets, bills and
                // access records below.
                items(buildings, key = { it.id }) { b ->
                    CampusCard { Row(verticalAlignment = Alignment.CenterVertically) {
                        CampusIconChip(Icons.Outlined.Apartment, Color(0xFF2D9CDB))
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            DsText("${b.name} · ${b.policy.label}", DsType.itemTitle)
                            Spacer(Modifier.height(3.dp))
                            DsText(
                                "${b.floors} 层 · ${b.roomCount} 间 · 到教学楼 ${b.distanceToTeachingMeters}m",
                                DsType.captionSmall,
                            )
                            // When a building has none of the three facilities, the list is empty
                            // and the caption line is left out together with its spacer.
                            val facility = b.facilitiesHint()
                            if (facility.isNotEmpty()) {
                                Spacer(Modifier.height(3.dp))
                                DsText(facility.joinToString(" · "), DsType.captionSmall)
                            }
                        }
                    } }
                }
                // Added after the empty items call, so the header still shows "0 栋" above this
                // placeholder.
                if (buildings.isEmpty()) item { CampusEmptyState("还没有楼栋数据", message = "请重新进入宿舍页，或稍后再试。") }

                // Room detail appears only for a bound room. The null check also smart-casts
                // currentRoom, which lets the click lambda pass it to onOpenRoom without a null
                // check.
                if (currentRoom != null) {
                    item {
                        CampusSectionHeader("房间详情")
                    }
                    item {
                        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                            CampusCard(onClick = { onOpenRoom(currentRoom) }) {
                                CampusKeyValueRow("房间号", currentRoom.roomNumber)
                                CampusKeyValueRow("楼层", "${currentRoom.floor} 层")
                                CampusKeyValueRow("床位数", "${currentRoom.bedCount} 张")
                                CampusKeyValueRow("入住人数", "${currentRoom.occupancy} 人")
                                CampusKeyValueRow("空调", if (currentRoom.hasAirConditioner) "有" else "无")
                                CampusKeyValueRow("阳台", if (currentRoom.hasBalcony) "有" else "无")
                                // ifBlank covers both empty and whitespace-only facing text.
                                CampusKeyValueRow("朝向", currentRoom.windowFacing.ifBlank { "未提供" })
                            }
                        }
                    }
                }
            }

            // 报修 Tab
            if (tab == 1) {
                item {
                    CampusSectionHeader(
                        title = "报修单",
                        trailing = "共 ${tickets.size} 单 · 未结 $openCount 单",
                        badgeText = if (openCount > 0) "待处理" else null,
                        badgeKind = DsBadgeKind.Warning,
                    )
                }
                // Only sets showRepairDialog. The sheet itself is composed outside the LazyColumn
                // (see 332), so it is not part of the list's items.
                item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        CampusActionButton(
                            text = "新建报修",
                            onClick = { showRepairDialog = true },
                            compact = true,
                        )
                    }
                }
                items(tickets, key = { it.id }) { t ->
                    CampusCard {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                DsText(t.title, DsType.itemTitle, modifier = Modifier.weight(1f))
                                DsBadge(t.state.label, repairBadgeKind(t.state))
                            }
                            Spacer(Modifier.height(3.dp))
                            // Category label and submission time share one caption line. The
                            // description that follows is shown only when it is not blank and is
                            // capped at three lines.
                            DsText("${t.category.label} · ${t.submittedAt.campusDateTime()}", DsType.captionSmall)
                            if (t.description.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                DsText(t.description, DsType.captionSmall, maxLines = 3)
                            }
                            // Cancel is offered only while the ticket is open. It sends the ticket
                            // id and changes nothing locally, so the button stays until the caller
                            // supplies an updated ticket.
                            if (t.open) {
                                Spacer(Modifier.height(6.dp))
                                CampusActionButton(
                                    text = "撤单",
                                    onClick = { onCancelRepair(t.id) },
                                    tone = CampusButtonTone.Warning,
                                    compact = true,
                                    modifier = Modifier,
                                )
                            }
                        }
                    }
                }
                if (tickets.isEmpty()) item { CampusEmptyState("暂无报修", message = "提交后可在本页查看进度。") }
            }

            // 账单 Tab
            if (tab == 2) {
                // With no unpaid amount, including when there are no bills at all, the header
                // badge reads settled in the success style. Otherwise it shows the warning style.
                item {
                    CampusSectionHeader(
                        title = "水电账单",
                        trailing = "共 ${bills.size} 张 · 未缴 ${yuanLabel(unpaidCents)}",
                        badgeText = if (unpaidCents > 0L) "待缴费" else "已结清",
                        badgeKind = if (unpaidCents > 0L) DsBadgeKind.Warning else DsBadgeKind.Success,
                    )
                }
                items(bills, key = { it.id }) { bill ->
                    CampusCard {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The card title is whatever the month value's toString produces,
                                // so its format follows that type.
                                DsText(bill.month.toString(), DsType.itemTitle, modifier = Modifier.weight(1f))
                                DsBadge(
                                    if (bill.paid) "已缴" else "未缴",
                                    if (bill.paid) DsBadgeKind.Success else DsBadgeKind.Warning,
                                )
                            }
                            Spacer(Modifier.height(3.dp))
                            // Usage numbers go through campusUsage, so whole values drop their
                            // decimal: 120.0 kWh shows as 120.
                            DsText(
                                "用电 ${campusUsage(bill.electricUsageKwh)}kWh · 用水 ${campusUsage(bill.waterUsageTons)}t",
                                DsType.captionSmall,
                            )
                            DsText(
                                "电费 ${yuanLabel(bill.electricCostCents)} · 水费 ${yuanLabel(bill.waterCostCents)} · 合计 ${yuanLabel(bill.totalCents)}",
                                DsType.captionSmall,
                            )
                            // Only unpaid bills get the mark-paid button, which sends the bill id
                            // to onPayBill. The badge and the button change only when a new bills
                            // list arrives.
                            if (!bill.paid) {
                                Spacer(Modifier.height(6.dp))
                                CampusActionButton(
                                    text = "标记已缴",
                                    onClick = { onPayBill(bill.id) },
                                    compact = true,
                                    modifier = Modifier,
                                )
                            }
                        }
                    }
                }
                if (bills.isEmpty()) item { CampusEmptyState("暂无账单") }
            }

            // 门禁 Tab
            if (tab == 3) {
                item {
                    CampusSectionHeader(
                        title = "门禁记录",
                        trailing = "共 ${accessRecords.size} 条",
                        badgeText = if (deniedCount > 0) "异常 $deniedCount" else "正常",
                        badgeKind = if (deniedCount > 0) DsBadgeKind.Warning else DsBadgeKind.Success,
                    )
                }
                // Filter toggle
                item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // The button text and tone flip with the filter, so the same control both
                        // enables and clears it.
                        CampusActionButton(
                            text = if (onlyAbnormal) "显示全部记录" else "只看异常记录",
                            onClick = { onlyAbnormal = !onlyAbnormal },
                            compact = onlyAbnormal,
                            tone = if (onlyAbnormal) CampusButtonTone.Warning else CampusButtonTone.Neutral,
                        )
                    }
                }
                // Recomputed every time the list content is built, so toggling onlyAbnormal or
                // receiving new records refilters without any cached state.
                val filteredRecords = if (onlyAbnormal) accessRecords.filter { it.result != AccessResult.GRANTED }
                    else accessRecords
                items(filteredRecords, key = { it.id }) { record ->
                    CampusCard {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Direction text colour is chosen by comparing the label text with
                                // "进入", so changing that label's wording changes the colour that
                                // is picked.
                                Text(
                                    text = record.direction.label,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (record.direction.label == "进入") DsColors.SystemSuccess else DsColors.SystemElectric,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = "结果",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Medium,
                                    color = DsColors.Muted,
                                    modifier = Modifier.alpha(0.9f),
                                )
                                Spacer(Modifier.width(8.dp))
                                // A GRANTED result draws border and text in the success colour,
                                // and every other result uses the orange brand colour. This
                                // matches how deniedCount classifies records.
                                Text(
                                    text = record.result.label,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 16.sp,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .border(1.dp, if (record.result == AccessResult.GRANTED) DsColors.SystemSuccess else DsColors.BrandOrange, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 6.dp, vertical = 1.dp),
                                    color = if (record.result == AccessResult.GRANTED)
                                        DsColors.SystemSuccess else DsColors.BrandOrange,
                                )
                                Spacer(Modifier.width(8.dp))
                                DsText(record.gate, DsType.itemTitle, modifier = Modifier.weight(1f))
                            }
                            Spacer(Modifier.height(2.dp))
                            DsText(record.occurredAt.campusDateTime(), DsType.captionSmall)
                        }
                    }
                }
                // Depends on the filtered list, so with the filter on and no denied records this
                // shows the "no abnormal records" message even when accessRecords is not empty.
                if (filteredRecords.isEmpty()) item {
                    CampusEmptyState(
                        title = if (onlyAbnormal) "没有异常记录" else "暂无门禁记录",
                        message = if (onlyAbnormal) "最近的门禁刷卡都很正常。" else "进出宿舍后会在这里留下记录。",
                    )
                }
            }

            // Adds 96dp of space after the last item of whichever tab is showing.
            item { Spacer(Modifier.height(96.dp)) }
        }
    }

    // The sheet is composed only while the flag is true. On submit the flag is cleared before the
    // values are forwarded, so the sheet closes whether or not the caller's handler succeeds.
    if (showRepairDialog) {
        CampusRepairDialog(
            onDismiss = { showRepairDialog = false },
            onSubmit = { category, title, detail ->
                showRepairDialog = false
                onSubmitRepair(category, title, detail)
            },
        )
    }
}

/**
 * Field state lives inside this composable, which leaves composition when the sheet closes. Each
 * opening therefore starts with an empty title and detail and the first category selected.
 */
@Composable
private fun CampusRepairDialog(
    onDismiss: () -> Unit,
    onSubmit: (RepairCategory, String, String) -> Unit,
) {
    var categoryIndex by remember { mutableIntStateOf(0) }
    var title by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    val categories = RepairCategory.entries

    // show is always true because the caller controls visibility by composing or dropping this
    // function. Dismissing only reports back through onDismiss.
    DsBottomSheet(
        show = true,
        onDismiss = onDismiss,
        title = "提交报修",
    ) {
        DsText("报修分类", DsType.sectionHeader, maxLines = 1)
        Spacer(Modifier.height(8.dp))
        // Chip labels follow RepairCategory.entries order, so the selected index maps straight
        // back into categories at submit time.
        CampusFilterChips(categories.map { it.label }, categoryIndex) { categoryIndex = it }
        Spacer(Modifier.height(12.dp))
        CampusTextField(
            value = title,
            onValueChange = { title = it },
            placeholder = "问题标题，如「洗手池漏水」",
        )
        Spacer(Modifier.height(8.dp))
        CampusTextField(
            value = detail,
            onValueChange = { detail = it },
            placeholder = "补充描述（可选）",
        )
        Spacer(Modifier.height(16.dp))
        // The button is enabled only while the title has a non-whitespace character. Both strings
        // are trimmed before sending, so "  洗手池漏水 " arrives as "洗手池漏水", and an empty detail is
        // sent as an empty string.
        CampusActionButton(
            text = "提交报修",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onSubmit(categories[categoryIndex], title.trim(), detail.trim()) },
            enabled = title.isNotBlank(),
            compact = true,
        )
        Spacer(Modifier.height(8.dp))
    }
}

// ── 内部工具 ─────────────────────────────────────────────────────────────────

private fun DormBuilding.facilitiesHint(): List<String> = buildList {
    // Facilities are listed in a fixed order: elevator, laundry, air conditioning. A building with
    // none returns an empty list, and the building card then hides the caption.
    if (hasElevator) add("电梯")
    if (hasLaundry) add("洗衣房")
    if (hasAirConditioner) add("空调")
}

/**
 * Formats with Locale.ROOT so the decimal separator is always a dot, then strips a trailing ".0".
 * For example, 7.46 becomes "7.5", and both 12.04 and 0.0 lose the ".0" to become "12" and "0".
 */
private fun campusUsage(v: Double): String =
    String.format(Locale.ROOT, "%.1f", v).removeSuffix(".0")

/**
 * The when is exhaustive over RepairState, so adding a state fails to compile until it gets a
 * badge kind here. ACCEPTED and SCHEDULED deliberately share the Primary style.
 */
private fun repairBadgeKind(state: RepairState): DsBadgeKind = when (state) {
    RepairState.SUBMITTED -> DsBadgeKind.Info
    RepairState.ACCEPTED -> DsBadgeKind.Primary
    RepairState.SCHEDULED -> DsBadgeKind.Primary
    RepairState.IN_PROGRESS -> DsBadgeKind.Warning
    RepairState.COMPLETED -> DsBadgeKind.Success
    RepairState.REJECTED -> DsBadgeKind.Error
    RepairState.CANCELLED -> DsBadgeKind.Neutral
}
