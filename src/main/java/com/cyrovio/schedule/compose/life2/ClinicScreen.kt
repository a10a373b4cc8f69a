/*
 * Renders the campus clinic screen: a scaffold whose lazy list shows one of three tabs
 * (registration, my appointments, records), plus a bottom sheet for booking a picked time slot.
 * All data arrives as parameters and every action leaves through callbacks (onBook, onCancel,
 * onTriage, onRetry, onBack). The screen itself only holds UI state: tab, department index, search
 * text and the pending slot. Picking a slot sets selectedSlot, which adds CampusBookingSheet below
 * the scaffold; confirming or dismissing clears it, so the sheet leaves composition.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBottomSheet
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.AppointmentState
import com.cyrovio.schedule.core.data.campus.ClinicAppointment
import com.cyrovio.schedule.core.data.campus.ClinicDepartment
import com.cyrovio.schedule.core.data.campus.ClinicDoctor
import com.cyrovio.schedule.core.data.campus.ClinicSlot
import com.cyrovio.schedule.core.data.campus.MedicalRecord

/**
 * Doctor and slot lists come from doctorsOf and slotsOf for the selected department only.
 * Appointments, records, triage results and tips are whole lists shown as given.
 */
@Composable
fun CampusClinicScreen(
    departments: List<ClinicDepartment>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    doctorsOf: (String) -> List<ClinicDoctor> = { emptyList() },
    slotsOf: (String) -> List<ClinicSlot> = { emptyList() },
    appointments: List<ClinicAppointment> = emptyList(),
    records: List<MedicalRecord> = emptyList(),
    onBook: (slotId: String, patientName: String, symptom: String) -> Unit = { _, _, _ -> },
    onCancel: (appointmentId: String) -> Unit = {},
    triageResult: List<ClinicDepartment> = emptyList(),
    onTriage: (symptom: String) -> Unit = {},
    healthTips: List<String> = emptyList(),
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    dateLabel: String = "",
) {
    var tab by remember { mutableIntStateOf(0) }          // 0 挂号 1 我的预约 2 病历
    var deptIndex by remember { mutableIntStateOf(0) }     // 当前选中科室
    var searchText by remember { mutableStateOf("") }      // 症状检索
    var selectedSlot by remember { mutableStateOf<ClinicSlot?>(null) } // 待预约时段

    val tabs = listOf("挂号", "我的预约", "病历")
    // getOrNull gives null when departments is empty or has shrunk below deptIndex. In that case
    // the department card disappears, doctors and slots become empty, and deptIndex is not reset.
    val dept = departments.getOrNull(deptIndex)
    // Recomputed only when the department id or the lambda instance changes. If doctorsOf returns
    // new data for the same id through the same lambda, the remembered list stays stale until one
    // of the keys changes.
    val doctors = remember(dept?.id, doctorsOf) { dept?.let { doctorsOf(it.id) }.orEmpty() }
    val slots = remember(dept?.id, slotsOf) { dept?.let { slotsOf(it.id) }.orEmpty() }

    // dateLabel is appended directly after "个科室" with no separator. With 5 departments the
    // subtitle starts "5 个科室". The badge shows only if at least one appointment is CONFIRMED.
    CampusScaffold(
        title = "校医院",
        subtitle = "${departments.size} 个科室$dateLabel",
        onBack = onBack,
        modifier = modifier,
        badge = {
            val hasConfirmed = appointments.any { it.state == AppointmentState.CONFIRMED }
            if (hasConfirmed) DsBadge(text = "有预约", kind = DsBadgeKind.Success)
        },
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Only the tab chips are wrapped by the state host. The tab sections added
                    // after this item are emitted whatever isLoading, errorMessage or emptiness
                    // say.
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = departments.isEmpty(),
                        loadingTitle = "正在加载校医院信息…",
                        errorTitle = "校医院数据加载失败",
                        emptyTitle = "暂无科室信息",
                        emptyHint = "接入校医院数据源后，这里会列出科室、医生与可约号源。",
                    ) {
                        Column {
                            CampusFilterChips(items = tabs, selected = tab, onSelect = { tab = it })
                        }
                    }
                }
            }
            // tab can only be 0, 1 or 2, because it is set from the three-item chip list. Any
            // other value would add no section items.
            when (tab) {
                0 -> {
                    item { CampusSectionHeader(title = "科室") }
                    item {
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            // Chip labels are built in departments order, so the chip index is
                            // used directly as deptIndex.
                            CampusFilterChips(items = departments.map { it.name }, selected = deptIndex, onSelect = { deptIndex = it })
                        }
                    }
                    // 科室介绍卡
                    dept?.let {
                        item {
                            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                                CampusCard {
                                    CampusKeyValueRow("科室", it.name)
                                    // Blank floor or phone falls back to "未提供". The introduction,
                                    // however, is shown whenever it is non-empty, even if it is
                                    // only whitespace.
                                    CampusKeyValueRow("位置", it.floor.ifBlank { "未提供" })
                                    CampusKeyValueRow("电话", it.phone.ifBlank { "未提供" })
                                    if (it.introduction.isNotEmpty()) {
                                        Spacer(Modifier.height(8.dp))
                                        DsText(it.introduction, type = DsType.helper, maxLines = 4)
                                    }
                                }
                            }
                        }
                    }
                    // 医生
                    if (doctors.isNotEmpty()) {
                        item {
                            CampusSectionHeader(title = "医生", trailingBadge = "", trailingKind = DsBadgeKind.Neutral)
                        }
                        // Doctor ids serve as lazy-list keys and must be unique within the list,
                        // or LazyColumn throws. The same rule holds for slot, appointment and
                        // record ids below.
                        items(doctors.size, key = { doctors[it].id }) { i -> DoctorRow(doctors[i]) }
                    }
                    // 号源
                    item {
                        // Here `any` is just the slot count.
                        val any = slots.size
                        // The badge says "可约" if at least one slot is available, otherwise "已约满".
                        // That includes an empty list: with 0 slots the header reads "共 0 个时段"
                        // with "已约满".
                        CampusSectionHeader(
                            title = "号源",
                            trailingText = "共 $any 个时段",
                            trailingBadge = if (slots.any { it.available }) "可约" else "已约满",
                            trailingKind = if (slots.any { it.available }) DsBadgeKind.Success else DsBadgeKind.Neutral,
                        )
                    }
                    // SlotRow hands back the tapped slot. Storing it in selectedSlot is what opens
                    // the booking sheet at the end of this function.
                    items(slots.size, key = { slots[it].id }) { i ->
                        SlotRow(slots[i], onPick = { selectedSlot = it })
                    }
                    if (slots.isEmpty()) item { Spacer(Modifier.height(0.dp)) }
                    // 症状分诊
                    item { Spacer(Modifier.height(8.dp)) }
                    item {
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            CampusSearchField(
                                value = searchText,
                                onValueChange = { searchText = it; if (it.isNotBlank()) onTriage(it) },
                                placeholder = "如「发烧」「牙疼」「失眠」",
                            )
                            Spacer(Modifier.height(10.dp))
                            // With no matches, the hint depends on the local search text. A blank
                            // field asks for input; non-blank text suggests the general clinic.
                            if (triageResult.isEmpty()) {
                                DsText(
                                    text = if (searchText.isBlank()) "输入后自动匹配科室" else "未匹配到科室，建议到全科门诊",
                                    type = DsType.helper,
                                    maxLines = 2,
                                )
                            } else {
                                // 最多展示前三个匹配科室
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // At most three departments are shown. With 5 matches, only
                                    // the first 3 in list order get badges.
                                    triageResult.take(3).forEach { d ->
                                        DsBadge(text = d.name, kind = DsBadgeKind.Primary)
                                    }
                                }
                            }
                        }
                    }
                    // 健康提示
                    if (healthTips.isNotEmpty()) {
                        item { CampusSectionHeader(title = "健康提示") }
                        item {
                            Column(Modifier.padding(horizontal = 16.dp)) {
                                CampusCard {
                                    // Each tip becomes a bullet row followed by a 6dp gap,
                                    // including after the last tip.
                                    healthTips.forEach { tip ->
                                        Row {
                                            DsText("·", type = DsType.body.copy(color = DsColor.primary), maxLines = 1)
                                            Spacer(Modifier.width(6.dp))
                                            DsText(tip, type = DsType.helper, maxLines = 3)
                                        }
                                        Spacer(Modifier.height(6.dp))
                                    }
                                }
                            }
                        }
                    }
                }
                1 -> {
                    item {
                        CampusSectionHeader(title = "我的预约", trailingText = "共 ${appointments.size} 条")
                    }
                    // onCancel is passed through unchanged; AppointmentRow decides when to call it
                    // with an appointment id.
                    items(appointments.size, key = { appointments[it].id }) { i ->
                        AppointmentRow(appointments[i], onCancel)
                    }
                    if (appointments.isEmpty()) item { Spacer(Modifier.height(0.dp)) }
                }
                2 -> {
                    item {
                        CampusSectionHeader(title = "就诊记录", trailingText = "共 ${records.size} 份")
                    }
                    items(records.size, key = { records[it].id }) { i -> RecordRow(records[i]) }
                    if (records.isEmpty()) item { Spacer(Modifier.height(0.dp)) }
                }
            }
            // A trailing zero-height item ends the list after every tab's content.
            item { Spacer(Modifier.height(0.dp)) }
        }
    }

    // 选中时段后弹出预约表单
    selectedSlot?.let { slot ->
        val doctorName = doctors.firstOrNull { it.id == slot.doctorId }?.name ?: "值班医生"
        // The doctor name is looked up in the current department's doctors. If the department
        // changes while a slot is pending, or the slot's doctorId matches no one, the name falls
        // back to "值班医生". On confirm, selectedSlot is cleared before onBook runs, so the sheet is
        // removed on the next composition.
        CampusBookingSheet(
            slot = slot,
            doctorName = doctorName,
            onDismiss = { selectedSlot = null },
            onConfirm = { name, symptom -> selectedSlot = null; onBook(slot.id, name, symptom) },
        )
    }
}

/**
 * Collects the patient name and an optional symptom for one slot. Trimmed values are handed to
 * onConfirm; the sheet never books by itself.
 */
@Composable
private fun CampusBookingSheet(
    slot: ClinicSlot,
    doctorName: String,
    onDismiss: () -> Unit,
    onConfirm: (patientName: String, symptom: String) -> Unit,
) {
    // These fields are remembered inside the sheet, which is only composed while a slot is
    // pending. They therefore start empty each time the sheet opens.
    var name by remember { mutableStateOf("") }
    var symptom by remember { mutableStateOf("") }
    // visible is always true; the caller shows or hides the sheet by adding or removing this
    // composable.
    DsBottomSheet(visible = true, onDismiss = onDismiss, title = "预约挂号") {
        DsText(
            text = "${slot.date} ${slot.timeText} · $doctorName",
            type = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600), maxLines = 2,
        )
        Spacer(Modifier.height(4.dp))
        // The fee is kept in cents and formatted by yuanLabel. remaining is shown as given, even
        // when it is zero.
        DsText(
            text = "挂号费 ${yuanLabel(slot.feeCents)} · 剩余 ${slot.remaining} 号",
            type = DsType.helper, maxLines = 1,
        )
        Spacer(Modifier.height(14.dp))
        CampusTextField(value = name, onValueChange = { name = it }, placeholder = "就诊人姓名")
        Spacer(Modifier.height(8.dp))
        CampusTextField(value = symptom, onValueChange = { symptom = it }, placeholder = "主诉（可选）")
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when the name has a non-whitespace character. Both values are
        // trimmed before onConfirm, so "  a b  " arrives as "a b", and an empty symptom stays "".
        CampusActionButton(
            text = "确认预约",
            onClick = { onConfirm(name.trim(), symptom.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank(),
            true,
        )
        Spacer(Modifier.height(8.dp))
    }
}
