/*
 * Settings screens for a schedule app: editing class time slots and summer/winter timetable mode,
 * setting a term's start date, and switching terms or adjusting a term's week count. Each screen
 * reads its values from `vm.repo` stores inside `remember` blocks keyed on `vm.dataRevision`, so
 * they are re-read from the store whenever that revision changes. Writes made here go straight to
 * the store and are followed by `vm.bumpData()`. Local edit buffers, such as the slot list and the
 * start date, are only persisted when the user presses save.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsDatePickerRow
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.TimeMode
import com.cyrovio.schedule.core.model.TimeSlot
import com.cyrovio.schedule.core.model.defaultSlotsForMode

/**
 * These are getters, so `AhutTokens` is read on every access rather than once at file load.
 */
private val textPrimary: Color get() = AhutTokens.textPrimary
private val textHelper: Color get() = AhutTokens.textHelper
private val accent: Color get() = AhutTokens.primary

@Composable
fun TimeslotsScreen(vm: AppViewModel) {
    val store = vm.repo.courseStore
    // Editable copy of the stored slots as (start, end) string pairs. It is keyed on
    // `dataRevision`, so any `bumpData()` anywhere on this screen throws away unsaved slot edits
    // and reloads them from the store. A snapshot state list is used so that index assignments
    // below trigger recomposition.
    val slots = remember(vm.dataRevision) { mutableStateListOf<Pair<String, String>>().apply { addAll(store.timeSlots().map { it.startTime to it.endTime }) } }
    // Not keyed on `dataRevision`, so the status message set just before a `bumpData()` survives
    // the reload.
    var error by remember { mutableStateOf("") }
    // Snapshot of the effective mode; it drives both chip selection and which defaults "restore"
    // writes.
    val currentMode = remember(vm.dataRevision) { store.currentTimeMode() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        BasicText("当前作息：${if (currentMode == TimeMode.WINTER) "冬季" else "夏季"}（可手动改时）", style = TextStyle(color = textHelper, fontSize = 12.sp))
        Spacer(Modifier.height(12.dp))

        // Local mirrors of the stored mode settings, so the date fields can be typed into. Each
        // one re-reads `timeModeSettings()` when the revision changes.
        var custom by remember(vm.dataRevision) { mutableStateOf(store.timeModeSettings().custom) }
        var summerStart by remember(vm.dataRevision) { mutableStateOf(store.timeModeSettings().summerStart) }
        var winterStart by remember(vm.dataRevision) { mutableStateOf(store.timeModeSettings().winterStart) }
        BasicText("作息模式", style = TextStyle(color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(6.dp))
        // Manual mode chips are disabled while the mode follows the custom switch dates.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TimeModeChip(
                title = "夏令时",
                subtitle = "下午 14:30 上课",
                selected = currentMode == TimeMode.SUMMER,
                enabled = !custom,
                modifier = Modifier.weight(1f)
            ) {
                // Forcing a mode only happens from a chip, and chips are not clickable while
                // `custom` is on.
                store.saveForcedTimeMode(TimeMode.SUMMER)
                vm.bumpData()
            }
            TimeModeChip(
                title = "冬令时",
                subtitle = "下午 14:00 上课",
                selected = currentMode == TimeMode.WINTER,
                enabled = !custom,
                modifier = Modifier.weight(1f)
            ) {
                store.saveForcedTimeMode(TimeMode.WINTER)
                vm.bumpData()
            }
        }
        // Shows the stored switch dates; they refresh on every keystroke because the fields below
        // save and bump immediately.
        if (custom) {
            BasicText(
                "当前为自动切换（$summerStart 至 $winterStart），下方可自定义切换日期。",
                style = TextStyle(color = textHelper, fontSize = 11.sp)
            )
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                BasicText("自定义切换日期", style = TextStyle(color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium))
                BasicText("由日期自动判断冬夏令时", style = TextStyle(color = textHelper, fontSize = 11.sp))
            }
            // Turning the switch on or off writes the whole settings object, including the current
            // date strings. Turning it on also clears any forced mode so the dates decide the
            // mode. Turning it off does not force either mode.
            AhutToggle(checked = custom, onChange = { v ->
                custom = v
                store.saveTimeModeSettings(store.timeModeSettings().copy(custom = v, summerStart = summerStart, winterStart = winterStart))
                if (v) {
                    store.clearForcedTimeMode()
                }
                vm.bumpData()
            })
        }
        if (custom) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every keystroke is persisted with no format check, clears any forced mode, and
                // bumps. Typing "05-" therefore stores "05-" as the summer start. After the bump,
                // the field re-reads that same value from the store.
                AhutTextField(summerStart, { v -> summerStart = v; store.saveTimeModeSettings(store.timeModeSettings().copy(custom = true, summerStart = v, winterStart = winterStart)); store.clearForcedTimeMode(); vm.bumpData() }, placeholder = "05-01", modifier = Modifier.weight(1f), label = "夏令时开始")
                AhutTextField(winterStart, { v -> winterStart = v; store.saveTimeModeSettings(store.timeModeSettings().copy(custom = true, summerStart = summerStart, winterStart = v)); store.clearForcedTimeMode(); vm.bumpData() }, placeholder = "11-12", modifier = Modifier.weight(1f), label = "冬令时开始")
            }
        }
        Spacer(Modifier.height(10.dp))

        // Rows are labelled from 1. Each field replaces the pair at its index while keeping the
        // other half, so editing the start of row 3 leaves its end unchanged.
        slots.forEachIndexed { index, (s, e) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText("第${index + 1}节", modifier = Modifier.width(64.dp), style = TextStyle(color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                AhutTextField(value = s, onValueChange = { slots[index] = it to e }, placeholder = "", modifier = Modifier.weight(1f))
                Spacer(Modifier.width(6.dp))
                BasicText("~", style = TextStyle(color = textHelper, fontSize = 13.sp))
                Spacer(Modifier.width(6.dp))
                AhutTextField(value = e, onValueChange = { slots[index] = s to it }, placeholder = "", modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AhutButton("保存", onClick = {
                val parsed = slots.mapIndexedNotNull { idx, (s, e) -> if (s.isNotBlank() && e.isNotBlank()) TimeSlot(idx + 1, s.trim(), e.trim(), "第${idx + 1}节") else null }
                if (parsed.isNotEmpty()) {
                    store.saveTimeSlots(parsed)
                    vm.bumpData()
                    error = "已保存"
                } else error = "时间不能为空"
            }, compact = true)
            // Uses the mode snapshot from the last revision. It writes the store first, then
            // refills the local list directly, so the fields update even before the bump reloads
            // them.
            AhutButton("恢复默认", variant = AhutButtonVariant.Secondary, compact = true, onClick = {
                val defaults = defaultSlotsForMode(currentMode)
                store.saveTimeSlots(defaults)
                slots.clear()
                slots.addAll(defaults.map { it.startTime to it.endTime })
                vm.bumpData()
                error = "已恢复默认"
            })
        }
        if (error.isNotEmpty()) { Spacer(Modifier.height(8.dp)); BasicText(error, style = TextStyle(color = textHelper, fontSize = 12.sp)) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * `selected` only changes the tint. `enabled` only gates clicks, so a disabled chip looks the same
 * as an enabled one.
 */
@Composable
private fun TimeModeChip(
    title: String, subtitle: String, selected: Boolean, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit
) {
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) accent.copy(alpha = 0.12f) else AhutTokens.surfaceAt(0.5f))
            .border(1.dp, if (selected) accent.copy(alpha = 0.45f) else AhutTokens.surfaceAt(0.35f), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Column {
            BasicText(title, style = TextStyle(color = if (selected) accent else textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(2.dp))
            BasicText(subtitle, style = TextStyle(color = textHelper, fontSize = 11.sp))
        }
    }
}

/**
 * Edits the selected term's start date. The week count is shown but not editable here.
 */
@Composable
fun TermSettingsScreen(vm: AppViewModel) {
    val sem = vm.repo.semesterStore
    val term = remember(vm.dataRevision) { sem.selectedTerm() }
    // An empty string stands for "no start date", which is what the date picker row receives.
    var startDate by remember(vm.dataRevision) { mutableStateOf(sem.semesterStart(term).orEmpty()) }
    var totalWeeks by remember(vm.dataRevision) { mutableStateOf(sem.totalWeeks(term)) }
    var error by remember { mutableStateOf("") }
    // Computed from the stored start date, not from the picker's unsaved value, so it changes only
    // after saving. A null result shows the not-set text.
    val currentWeek = remember(vm.dataRevision) { sem.currentWeekNumber(sem.semesterStart(term)) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        BasicText("选中学期：${sem.formatTermLabel(term)}（$term）", style = TextStyle(color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(6.dp))
        BasicText("当前周次：${currentWeek?.toString() ?: "未设置开学日期"}", style = TextStyle(color = textHelper, fontSize = 12.sp))
        Spacer(Modifier.height(14.dp))

        DsDatePickerRow(
            label = "开学日期",
            value = startDate,
            onChange = { startDate = it },
            placeholder = "点击选择开学日期"
        )

        Spacer(Modifier.height(14.dp))
        BasicText("学期总周数", style = TextStyle(color = textHelper, fontSize = 12.sp))
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                text = "共 $totalWeeks 周",
                modifier = Modifier.padding(horizontal = 20.dp),
                style = TextStyle(
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(4.dp))
        BasicText("总周数由教务系统同步获取，无需手动设置。", style = TextStyle(color = textHelper, fontSize = 11.sp))

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank date clears the term's start date. A non-blank date that
            // `SemesterStore.parseDate` rejects only sets the error and writes nothing. A valid
            // date is stored trimmed.
            AhutButton("保存", onClick = {
                val parsed = SemesterStore.parseDate(startDate)
                if (startDate.isNotBlank() && parsed == null) { error = "日期格式不正确（应为 YYYY-MM-DD）" }
                else {
                    if (parsed != null) sem.setSemesterStart(startDate.trim(), term)
                    else sem.clearSemesterStartForTerm(term)
                    // The bump reloads `startDate`, `totalWeeks` and `currentWeek` from the store.
                    vm.bumpData()
                    error = "已保存"
                }
            }, compact = true)
        }
        if (error.isNotEmpty()) {
            Spacer(Modifier.height(8.dp)); BasicText(error, style = TextStyle(color = textHelper, fontSize = 12.sp))
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * 学期设置：切换正在看的学期、调整该学期总周数，或开启新学期（新课表、沿用作息与周数）。
 */
@Composable
fun SemesterSettingsScreen(vm: AppViewModel) {
    val sem = vm.repo.semesterStore
    val term = remember(vm.dataRevision) { sem.selectedTerm() }
    // Recent terms plus the selected one, with duplicates removed and then sorted. The selected
    // term is always listed even if the recent list lacks it.
    val terms = remember(vm.dataRevision) { (sem.listRecentTerms() + term).distinct().sorted() }
    val totalWeeks = remember(vm.dataRevision) { sem.totalWeeks(term) }
    var notice by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        BasicText("正在查看：${sem.formatTermLabel(term)}（$term）", style = TextStyle(color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(10.dp))
        // Tapping a row makes that term the selected one. The bump then re-reads `term`, `terms`
        // and `totalWeeks`, which moves the highlight.
        terms.forEach { t ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(if (t == term) accent.copy(alpha = 0.12f) else Color.Transparent)
                .clickable { sem.setSelectedTerm(t); vm.bumpData(); notice = "已切换到 ${sem.formatTermLabel(t)}" }
                .padding(horizontal = 12.dp, vertical = 10.dp)) {
                BasicText(sem.formatTermLabel(t), modifier = Modifier.weight(1f), style = TextStyle(color = if (t == term) accent else textPrimary, fontSize = 14.sp))
                BasicText(sem.semesterStart(t) ?: "未设开学日期", style = TextStyle(color = textHelper, fontSize = 12.sp))
            }
        }
        Spacer(Modifier.height(16.dp))
        BasicText("学期总周数", style = TextStyle(color = textHelper, fontSize = 12.sp))
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Writes the snapshot value minus or plus one with no bound checked here, for example
            // 18 becomes 17. The bump re-reads the value, so the next press starts from the stored
            // number.
            StepButton("−") { sem.setTotalWeeks(totalWeeks - 1, term); vm.bumpData() }
            BasicText("共 $totalWeeks 周", modifier = Modifier.padding(horizontal = 20.dp), style = TextStyle(color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold))
            StepButton("+") { sem.setTotalWeeks(totalWeeks + 1, term); vm.bumpData() }
        }
        Spacer(Modifier.height(16.dp))
        // The screen shows whatever message `openNewSemester()` returns. No `bumpData()` is called
        // from this screen for it.
        AhutButton("开启新学期", onClick = { notice = vm.openNewSemester() }, small = true)
        if (notice.isNotEmpty()) { Spacer(Modifier.height(8.dp)); BasicText(notice, style = TextStyle(color = textHelper, fontSize = 12.sp)) }
    }
}

/**
 * Fixed 40×36 dp tap target with the label centred in the accent colour.
 */
@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .width(40.dp)
            .height(36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(AhutTokens.surfaceAt(0.6f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        BasicText(label, style = TextStyle(color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold))
    }
}
