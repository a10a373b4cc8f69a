/*
 * Shows a searchable list of school schedule templates and wires it to the view model's school
 * store. The screen filters in two stages: first a text search over the merged list, then one
 * filter chip on that result. Each card, button and action hands its event back to the route,
 * which reads and writes the store, navigates, and sets a single notice string that the screen
 * shows again. The merged list is rebuilt only when the view model's data revision changes, so any
 * store write that should appear in the list must be followed by a revision bump.
 */
package com.cyrovio.schedule.compose.school

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.uikit2.DsSearchField2
import com.cyrovio.schedule.compose.uikit2.DsSpace
import com.cyrovio.schedule.core.data.school.MigrationOptions
import com.cyrovio.schedule.core.data.school.SchoolCatalog
import com.cyrovio.schedule.core.data.school.SchoolMigration
import com.cyrovio.schedule.core.data.school.SchoolProfile
import com.cyrovio.schedule.core.data.school.SchoolProfileJson
import com.cyrovio.schedule.core.data.school.WeekStart

/**
 * 学校作息模板选择器。
 *
 * 设计取舍：
 *  - 首次引导也走本页：[selectedId] 为 null 时不带"已选中"高亮。
 *  - 选学校走 [onSelect] 由 Route 统一落库。
 *
 * @param profiles     已合并的完整列表（含内置 + 自定义）。
 * @param selectedId   当前已选学校 id；首次为 null。
 * @param onSelect     选中卡片。
 * @param onEdit       进入模板编辑器。
 * @param onCreateCustom "新建自定义"按钮。
 * @param onImport     导入 JSON 模板包入口。
 * @param onExport     导出全部模板 JSON。
 */
@Composable
fun SchoolPickerScreen(
    profiles: List<SchoolProfile>,
    onSelect: (SchoolProfile) -> Unit,
    onEdit: (SchoolProfile) -> Unit,
    onCreateCustom: () -> Unit,
    onImport: () -> Unit,
    onExport: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    selectedId: String? = null,
    message: String? = null
) {
    // The query and chip are kept with remember, not rememberSaveable, so both reset when the
    // screen leaves composition or the configuration changes.
    var query by remember { mutableStateOf("") }
    var chip by remember { mutableStateOf(SchoolPickerChip.ALL) }

    // 先按文本搜索，结果再在 chip 上二次筛；
    // remember 避免每次重组重建过滤结果。
    val textFiltered = remember(profiles, query) { SchoolCatalog.search(query, profiles) }
    // A chip change reuses the cached search result and only runs this filter again. For example,
    // TWELVE keeps profiles whose sectionCount is exactly 12, so an 11-section profile is dropped.
    // VPN keeps profiles where login.vpnRequired is true, and CUSTOM keeps every profile that is
    // not builtin.
    val filtered = remember(textFiltered, chip) {
        when (chip) {
            SchoolPickerChip.ALL -> textFiltered
            SchoolPickerChip.MONDAY -> textFiltered.filter { it.weekStart == WeekStart.MONDAY }
            SchoolPickerChip.SUNDAY -> textFiltered.filter { it.weekStart == WeekStart.SUNDAY }
            SchoolPickerChip.ELEVEN -> textFiltered.filter { it.sectionCount == 11 }
            SchoolPickerChip.TWELVE -> textFiltered.filter { it.sectionCount == 12 }
            SchoolPickerChip.VPN -> textFiltered.filter { it.login.vpnRequired }
            SchoolPickerChip.CUSTOM -> textFiltered.filter { !it.builtin }
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .padding(bottom = DsSpace.lg)
    ) {
        // The subtitle counts the full profiles list, not the filtered one, so it stays the same
        // while searching. For example, 30 builtin plus 2 custom profiles gives "内置 30 个模板 · 共 32
        // 个".
        SchoolPageHeader(
            title = "学校作息模板",
            subtitle = "内置 ${profiles.count { it.builtin }} 个模板 · 共 ${profiles.size} 个",
            onBack = onBack,
            actions = {
                // 顶部右侧两个快捷按钮：导入 / 导出。
                Row(horizontalArrangement = Arrangement.spacedBy(DsSpace.md)) {
                    SchoolTextAction("导入", onImport)
                    SchoolTextAction("导出", onExport)
                }
            }
        )

        Column(Modifier.padding(horizontal = DsSpace.xl)) {
            DsSearchField2(
                value = query,
                onValueChange = { query = it },
                placeholder = "搜索校名、拼音或「12节」「周日起」"
            )
            Spacer(Modifier.height(DsSpace.sm))
            SchoolChipRow {
                // One chip per enum entry, in declaration order. The selected chip is the one
                // equal to the current chip state.
                SchoolPickerChip.entries.forEach { c ->
                    SchoolFilterChip(c.label, selected = chip == c, onClick = { chip = c })
                }
            }
            Spacer(Modifier.height(DsSpace.sm))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // This count is taken after both the text filter and the chip filter.
                SchoolHint("共 ${filtered.size} 个结果")
                SchoolTextAction("新建自定义", onCreateCustom)
            }
        }
        Spacer(Modifier.height(DsSpace.sm))

        // An empty string hides the notice card just as null does.
        message?.takeIf { it.isNotEmpty() }?.let {
            SchoolNoticeCard(
                it,
                Modifier.padding(horizontal = DsSpace.xl),
                tone = SchoolNoticeTone.Info
            )
            Spacer(Modifier.height(DsSpace.sm))
        }

        // The empty-state text depends on profiles itself. No profiles at all means nothing
        // loaded, while a non-empty list means the filters excluded everything.
        if (filtered.isEmpty()) {
            SchoolEmptyState(
                title = if (profiles.isEmpty()) "还没有学校模板" else "没有匹配的学校",
                message = if (profiles.isEmpty()) {
                    "内置模板没有加载出来。可以点右上角「导入」，从别的设备导一份学校作息档案。"
                } else {
                    "换个关键字，或者把筛选切回「全部」。找不到自己的学校时，点「新建自定义」自己填一份也行。"
                },
                modifier = Modifier.padding(horizontal = DsSpace.xl)
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = DsSpace.xl, end = DsSpace.xl, bottom = DsSpace.huge),
                verticalArrangement = Arrangement.spacedBy(DsSpace.sm)
            ) {
                // Items are keyed by id, so ids must be unique in profiles, because LazyColumn
                // fails at runtime on duplicate keys. A null selectedId matches no card, so
                // nothing is highlighted.
                items(filtered, key = { it.id }) { profile ->
                    SchoolProfileCard(
                        profile = profile,
                        selected = profile.id == selectedId,
                        onSelect = { onSelect(profile) },
                        onEdit = { onEdit(profile) },
                        summary = SchoolCatalog.summaryOf(profile)
                    )
                }
            }
        }
    }
}

@Composable
fun SchoolPickerRoute(vm: AppViewModel, onBack: () -> Unit) {
    // dataRevision 变化时重新合并列表，拿到最新快照。
    val store = vm.core.schoolStore
    val revision = vm.dataRevision
    // Only a change in dataRevision rebuilds this list. Export also encodes this same snapshot,
    // builtin profiles included.
    val profiles = remember(revision) { SchoolCatalog.merge(store.customProfiles()) }
    // 本页的提示消息（导入/导出/应用结果）。
    val msg = remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current

    // selectedId is read from the store on every recomposition. On select, the migration plan is
    // computed from the current legacy state and applied before applySchoolProfile sets both the
    // time template and the settings. The two results are then joined into one notice.
    SchoolPickerScreen(
        profiles = profiles,
        selectedId = store.selectedProfileId(),
        onSelect = { picked ->
            // 先按当前数据算出迁移计划并执行，再套用学校档案。
            val plan = SchoolMigration.plan(legacyStateOf(vm), picked, MigrationOptions.FULL)
            val outcome = SchoolMigration.apply(plan, picked)
            val ps = applySchoolProfile(vm, picked, applyTimeTemplate = true, applySettings = true)
            // 套用结果与迁移结果拼成一条提示。
            msg.value = "$ps。${outcome.message}"
        },
        onEdit = { picked ->
            // 进入模板档案页。
            vm.openSchoolProfile(picked)
            vm.navigate("school-profile")
        },
        onCreateCustom = {
            vm.openSchoolProfile(newCustomProfile())
            vm.navigate("school-profile")
        },
        onImport = {
            val raw = clipboard.getText()?.text.orEmpty()
            if (raw.isBlank()) {
                // Whitespace-only clipboard text also counts as blank and never reaches
                // importPack.
                msg.value = "剪贴板是空的：先复制一段学校作息档案 JSON，再回来点「导入」。"
            } else {
                val r = store.importPack(raw)
                // The revision is bumped even when the import reports errors, so the merged list
                // is rebuilt from whatever customProfiles now returns.
                vm.bumpData()
                // Only the first error is shown, after the import message and a full-width colon.
                msg.value = if (r.errors.isEmpty()) r.message else "${r.message}：${r.errors.first()}"
            }
        },
        onExport = {
            // 导出合并后的全部档案（内置 + 自定义）。
            val json = SchoolProfileJson.encodePack(profiles)
            clipboard.setText(AnnotatedString(json))
            msg.value = "已把 ${profiles.size} 个学校档案复制到剪贴板（${json.length} 字符），换个设备粘进去就能用。"
        },
        onBack = onBack,
        message = msg.value
    )
}
