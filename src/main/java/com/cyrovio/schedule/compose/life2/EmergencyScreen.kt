/*
 * Renders a campus emergency screen with four tabs: call plan, emergency numbers, bulletins and
 * lost-item clues. Each tab is a group of items in one LazyColumn, chosen by a local section
 * index. All data comes in as parameters, and every user action goes back out through callbacks.
 * The screen keeps only UI state: the selected tab, the lost-clue category filter and whether the
 * publish sheet is open. The loading/error/empty host wraps only the tab chips, because the tab
 * content items sit outside its content lambda. Publishing uses a bottom sheet that collects
 * title, detail, category and location and passes trimmed values to onPublishClue.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsBottomSheet
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.AssemblyPoint
import com.cyrovio.schedule.core.data.campus.EmergencyContact
import com.cyrovio.schedule.core.data.campus.EmergencyPlan
import com.cyrovio.schedule.core.data.campus.EmergencyScenario
import com.cyrovio.schedule.core.data.campus.LostClue
import com.cyrovio.schedule.core.data.campus.LostClueCategory
import com.cyrovio.schedule.core.data.campus.LostClueState
import com.cyrovio.schedule.core.data.campus.SafetyBulletin

/**
 * 校园应急中心。
 *
 * 四个分区：呼救预案（应急预案 + 紧急电话）、紧急电话、安全公告、失物线索。
 */
@Composable
fun CampusEmergencyScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    plan: EmergencyPlan = EmergencyPlan("一般求助", emptyList(), emptyList()),
    scenario: EmergencyScenario = EmergencyScenario.GENERAL,
    onScenarioChange: (EmergencyScenario) -> Unit = {},
    contacts: List<EmergencyContact> = emptyList(),
    bulletins: List<SafetyBulletin> = emptyList(),
    lostClues: List<LostClue> = emptyList(),
    assemblyPoints: List<AssemblyPoint> = emptyList(),
    checklist: List<String> = emptyList(),
    onCall: (EmergencyContact) -> Unit = {},
    onClaimClue: (String) -> Unit = {},
    onPublishClue: (String, String, LostClueCategory, String) -> Unit = { _, _, _, _ -> },
    onOpenBulletin: (SafetyBulletin) -> Unit = {},
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // Selected tab index, 0 to 3 in the order of tabs below. It is held with remember, so it
    // survives recomposition but resets when the screen leaves composition.
    val section = remember { mutableIntStateOf(0) }
    // -1 表示「全部」，其余为类别下标；筛选条比它多一个「全部」项
    val categoryFilter = remember { mutableIntStateOf(-1) }
    // Decides whether the publish sheet is composed at all. The lost-clue button sets it to true,
    // and both dismiss and submit set it back to false.
    val showPublish = remember { mutableStateOf(false) }
    // The order here matters: the branches below compare section.intValue with the literals 0 to
    // 3, so reordering these labels would mismatch tabs and content.
    val tabs = listOf("呼救预案", "紧急电话", "公告", "失物")
    // Index 0 is the synthetic "全部" option, so option i + 1 matches LostClueCategory entry i,
    // which is why categoryFilter is stored one lower than the chip index.
    val categoryOptions = listOf("全部") + LostClueCategory.entries.map { it.label }
    // Recomputed only when the clue list or the filter index changes. Matching is by label: with
    // filter 1, each clue's category label is compared with categoryOptions[2], the second entry's
    // label, and -1 keeps every clue.
    val filtered = remember(lostClues, categoryFilter.intValue) {
        lostClues.filter {
            categoryFilter.intValue < 0 || it.category.label == categoryOptions[categoryFilter.intValue + 1]
        }
    }

    // The trailing badge counts the flat contacts list, not plan.contacts, so it can differ from
    // the number of cards shown in the plan tab.
    CampusScaffold(
        "应急",
        onBack,
        modifier,
        "遇险请先确保自身安全",
        { DsBadge("${contacts.size} 个号码", DsBadgeKind.Error) },
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Emptiness considers only contacts and lostClues, so an empty screen state
                    // can still show bulletins, plan steps or assembly points in the sections
                    // below.
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = contacts.isEmpty() && lostClues.isEmpty(),
                        loadingText = "正在加载应急信息…",
                        errorTitle = "应急数据加载失败",
                        emptyTitle = "暂无应急数据",
                        emptyDescription = "接入应急数据源后，这里会列出紧急电话、公告与失物线索。",
                    ) {
                        Column {
                            CampusFilterChips(
                                items = tabs,
                                selectedIndex = section.intValue,
                                onSelected = { section.intValue = it },
                            )
                        }
                    }
                }
            }

            // The plan tab shows scenario chips, the plan card, the plan's own contacts, and the
            // checklist and assembly points when those lists are not empty.
            if (section.intValue == 0) {
                item { CampusSectionHeader("场景") }
                item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // Tapping a chip changes no local state; it only calls onScenarioChange,
                        // so the highlight and plan move only when the caller passes a new
                        // scenario and plan.
                        CampusFilterChips(
                            items = EmergencyScenario.entries.map { it.title },
                            selectedIndex = EmergencyScenario.entries.indexOf(scenario),
                            onSelected = { onScenarioChange(EmergencyScenario.entries[it]) },
                        )
                    }
                }
                item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        CampusCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    DsText(plan.title, DsType.rowTitle, maxLines = 1)
                                    Spacer(Modifier.height(4.dp))
                                    DsText(plan.note, DsType.helper, maxLines = 3)
                                }
                                Spacer(Modifier.width(10.dp))
                                // One-tap call dials only the first plan contact; if plan.contacts
                                // is empty, the click does nothing.
                                CampusActionButton(
                                    text = "一键呼救",
                                    onClick = { plan.contacts.firstOrNull()?.let(onCall) },
                                    filled = true,
                                    tone = CampusButtonTone.Error,
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            // Steps are numbered from one: the step at index 0 is shown as "1",
                            // and the fixed 18dp width keeps the step texts aligned.
                            plan.steps.forEachIndexed { i, step ->
                                Row(verticalAlignment = Alignment.Top) {
                                    DsText(
                                        "${i + 1}",
                                        DsType.badge.copy(color = DsColor.primary),
                                        modifier = Modifier.width(18.dp),
                                        maxLines = 1,
                                    )
                                    DsText(step, DsType.helper, maxLines = 4)
                                }
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                }
                item { CampusSectionHeader("紧急电话") }
                // LazyColumn keys must be unique, so contact ids must not repeat within
                // plan.contacts; the same rule holds for the other keyed lists below.
                items(plan.contacts.size, key = { plan.contacts[it].id }) { i ->
                    EmergencyContactCard(plan.contacts[i], onCall = { onCall(plan.contacts[i]) })
                }
                // When the checklist is empty, the whole group, header included, is left out
                // rather than showing an empty card.
                if (checklist.isNotEmpty()) {
                    item { CampusSectionHeader("自救清单") }
                    item {
                        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                            CampusCard {
                                checklist.forEach { item ->
                                    Row(verticalAlignment = Alignment.Top) {
                                        DsText("✓", DsType.badge.copy(color = DsColor.success), maxLines = 1)
                                        Spacer(Modifier.width(8.dp))
                                        DsText(item, DsType.helper, maxLines = 3)
                                    }
                                    Spacer(Modifier.height(8.dp))
                                }
                            }
                        }
                    }
                }
                if (assemblyPoints.isNotEmpty()) {
                    item { CampusSectionHeader("集合点") }
                    items(assemblyPoints.size, key = { assemblyPoints[it].id }) { i ->
                        AssemblyPointRow(point = assemblyPoints[i])
                    }
                }
            }

            // This tab lists the separate contacts parameter, independent of the selected plan,
            // and unlike the bulletin and clue tabs it adds no empty note.
            if (section.intValue == 1) {
                item { CampusSectionHeader("紧急电话", subtitle = "共 ${contacts.size} 个") }
                items(contacts.size, key = { contacts[it].id }) { i ->
                    EmergencyContactCard(contacts[i], onCall = { onCall(contacts[i]) })
                }
            }

            if (section.intValue == 2) {
                item { CampusSectionHeader("安全公告", subtitle = "共 ${bulletins.size} 条") }
                items(bulletins.size, key = { bulletins[it].id }) { i ->
                    SafetyBulletinRow(
                        bulletin = bulletins[i],
                        onClick = { onOpenBulletin(bulletins[i]) },
                    )
                }
                // The empty note appears under the header only when there are no bulletins at all.
                if (bulletins.isEmpty()) item { EmptyStateNote() }
            }

            if (section.intValue == 3) {
                item {
                    // The badge counts open clues in the filtered list, but the subtitle counts
                    // all clues. For example, with 5 clues and a category filter that leaves none
                    // open, the header reads "共 5 条" with no badge.
                    val openCount = filtered.count { it.state == LostClueState.OPEN }
                    CampusSectionHeader(
                        title = "失物线索",
                        subtitle = "共 ${lostClues.size} 条",
                        badge = if (openCount > 0) "有寻物中" else null,
                        badgeKind = DsBadgeKind.Warning,
                    )
                }
                item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // The chip index is shifted by one: filter -1 highlights chip 0 ("全部"),
                        // and tapping chip 2 stores filter 1.
                        CampusFilterChips(
                            items = categoryOptions,
                            selectedIndex = categoryFilter.intValue + 1,
                            onSelected = { categoryFilter.intValue = it - 1 },
                        )
                        Spacer(Modifier.height(8.dp))
                        CampusActionButton(
                            text = "发布失物线索",
                            onClick = { showPublish.value = true },
                            filled = true,
                        )
                    }
                }
                // Rows come from the filtered list, and claiming passes only the clue's id back to
                // the caller.
                items(filtered.size, key = { filtered[it].id }) { i ->
                    ClueRow(filtered[i], onClaim = { onClaimClue(filtered[i].id) })
                }
                if (filtered.isEmpty()) item { EmptyStateNote() }
            }

            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    // The sheet is composed outside the scaffold. Submit closes it before forwarding, so the
    // sheet's remembered fields are dropped and the next opening starts blank.
    if (showPublish.value) {
        CampusPublishClueSheet(
            onDismiss = { showPublish.value = false },
            onSubmit = { title, detail, category, location ->
                showPublish.value = false
                onPublishClue(title, detail, category, location)
            },
        )
    }
}

/**
 * Draws one contact: name with a kind badge and an optional 24h badge, a description line, and the
 * phone number with a call button. Only the button triggers onCall.
 */
@Composable
private fun EmergencyContactCard(
    contact: EmergencyContact,
    onCall: () -> Unit,
) {
    CampusCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        contact.name,
                        DsType.body.copy(
                            color = DsColor.textTitle,
                            fontWeight = FontWeight.W700,
                        ),
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(6.dp))
                    DsBadge(contact.kind.label, DsBadgeKind.Neutral)
                    if (contact.available24h) {
                        Spacer(Modifier.width(6.dp))
                        DsBadge("24h", DsBadgeKind.Success)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Fallback chain: the description if it is not blank, else the building, else a
                // placeholder. For example, description "  " with building "A楼" shows "A楼".
                DsText(
                    contact.description.ifBlank { contact.building }.ifBlank { "暂无补充说明" },
                    DsType.helper,
                    maxLines = 2,
                )
                // The building gets its own line only when the description already took the line
                // above, so a building used as the fallback is not shown twice.
                if (contact.building.isNotEmpty() && contact.description.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    DsText(contact.building, DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                DsText(
                    contact.phone,
                    DsType.rowTitle.copy(color = DsColor.errorText, fontSize = 17.sp),
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                CampusActionButton(
                    text = "拨打",
                    onClick = onCall,
                    filled = true,
                    tone = CampusButtonTone.Error,
                )
            }
        }
    }
}

/**
 * Collects a new lost clue in a bottom sheet that is always visible while composed. The caller
 * hides it by removing it from composition, which discards the typed fields.
 */
@Composable
private fun CampusPublishClueSheet(
    onDismiss: () -> Unit,
    onSubmit: (String, String, LostClueCategory, String) -> Unit,
) {
    val title = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    // This is a direct index into LostClueCategory entries, starting at the first category; it has
    // no "全部" offset, unlike the screen's filter.
    val category = remember { mutableIntStateOf(0) }
    val categories = LostClueCategory.entries

    DsBottomSheet(
        visible = true,
        onDismiss = onDismiss,
        title = "发布失物线索",
    ) {
        DsText("类别", DsType.sectionHeader, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        CampusFilterChips(
            items = categories.map { it.label },
            selectedIndex = category.intValue,
            onSelected = { category.intValue = it },
        )
        Spacer(Modifier.height(12.dp))
        CampusTextField(title.value, { title.value = it }, placeholder = "物品名称，如「校园卡」")
        Spacer(Modifier.height(8.dp))
        CampusTextField(detail.value, { detail.value = it }, placeholder = "特征描述")
        Spacer(Modifier.height(8.dp))
        CampusTextField(location.value, { location.value = it }, placeholder = "丢失地点")
        Spacer(Modifier.height(16.dp))
        // Publishing is enabled only with a non-blank title; detail and location may be empty. All
        // three texts are trimmed before onSubmit, and the sheet does not close itself.
        CampusActionButton(
            text = "发布",
            modifier = Modifier.fillMaxWidth(),
            enabled = title.value.isNotBlank(),
            filled = true,
            onClick = {
                onSubmit(
                    title.value.trim(),
                    detail.value.trim(),
                    categories[category.intValue],
                    location.value.trim(),
                )
            },
        )
        Spacer(Modifier.height(8.dp))
    }
}
