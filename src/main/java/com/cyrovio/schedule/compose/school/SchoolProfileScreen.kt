/*
 * Provides the screen for editing a school's timetable profile and the route that feeds it.
 * SchoolProfileRoute picks the profile to edit and wires save and delete to the store and view
 * model. If there is no profile, it shows an empty state instead. SchoolProfileScreen keeps a
 * local draft that every field replaces with a copy; it re-runs validation and the day preview
 * from that draft on each recomposition, and passes the draft out only through onSave. Slot times
 * are edited in SchoolSlotEditDialog, which holds its own start/end strings until confirm, while
 * resizeSlots and plusMinutes trim or extend the slot list when the section count changes.
 */
package com.cyrovio.schedule.compose.school

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsTimePickerDialog
import com.cyrovio.schedule.compose.uikit2.DsField2
import com.cyrovio.schedule.compose.uikit2.DsSelectField2
import com.cyrovio.schedule.compose.uikit2.DsSelectOption
import com.cyrovio.schedule.compose.uikit2.DsSpace
import com.cyrovio.schedule.compose.uikit2.DsStepper2
import com.cyrovio.schedule.compose.uikit2.DsText2
import com.cyrovio.schedule.core.data.school.HolidayPolicy
import com.cyrovio.schedule.core.data.school.ParityScheme
import com.cyrovio.schedule.core.data.school.SampleDay
import com.cyrovio.schedule.core.data.school.SchoolProfile
import com.cyrovio.schedule.core.data.school.SchoolProfileValidator
import com.cyrovio.schedule.core.data.school.SchoolRules
import com.cyrovio.schedule.core.data.school.WeekStart
import com.cyrovio.schedule.core.domain.a11y.TypeRole
import com.cyrovio.schedule.core.model.TimeSlot

import java.time.LocalDate

/**
 * 学校作息表编辑页；草稿、schemeTab 等局部态由本屏持有。
 */
@Composable
fun SchoolProfileScreen(
    profile: SchoolProfile,
    onSave: (SchoolProfile) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onDelete: (() -> Unit)? = null,
    /** 顶部提示信息；为空时不显示。 */
    message: String? = null,
) {
    // Keyed only on profile.id, so a profile with a different id resets the draft, while a new
    // object with the same id keeps the user's unsaved edits; nothing leaves this state until
    // onSave is called.
    var draft by remember(profile.id) { mutableStateOf(profile) }
    // Not keyed, so the chosen season tab and preview day survive a switch to another profile
    // while this composable stays in the tree.
    var schemeTab by remember { mutableStateOf(SchemeTab.SUMMER) }
    var previewDay by remember { mutableStateOf(0) } // 预览日下标，从 0 起
    // Holds a slot number, not a list index; null means the edit dialog is closed, and the number
    // is resolved against the active season with slotOf.
    var editSlotNumber by remember { mutableStateOf<Int?>(null) }

    // Recomputed from the draft on every recomposition. Both save actions act only when this list
    // is empty.
    val errors = SchoolProfileValidator.validate(draft)
    // All slot edits and the section-count stepper write back into whichever season this picks,
    // which is why the summer/winter branch repeats in both write paths below.
    val currentScheme = if (schemeTab == SchemeTab.SUMMER) draft.summer else draft.winter
    val dayLabels = SchoolRules.dayLabels(draft)
    // previewDay 从 0 起算，sampleDayOfIndex 按 1 起算
    val sampleDay: SampleDay = SchoolRules.sampleDayOfIndex(draft, previewDay + 1, LocalDate.now())

    Column(modifier = modifier.fillMaxSize().padding(bottom = DsSpace.lg)) {
        SchoolPageHeader(
            title = draft.name.ifBlank { "学校作息" },
            description = SchoolRules.describe(draft),
            onBack = onBack,
            trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(DsSpace.md)) {
                    // The delete action needs both a callback from the caller and a non-builtin
                    // draft; the route already passes null for builtin profiles.
                    if (onDelete != null && !draft.builtin) {
                        SchoolTextAction("删除", onDelete, color = DsColor.errorText)
                    }
                    // This header action silently does nothing while errors exist, whereas the
                    // bottom button is shown disabled in the same case.
                    SchoolTextAction("保存", { if (errors.isEmpty()) onSave(draft) })
                }
            },
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DsSpace.xl),
        ) {
            // Both null and an empty string hide the info card.
            if (!message.isNullOrEmpty()) {
                SchoolNoticeCard(message, tone = SchoolNoticeTone.Info)
                Spacer(Modifier.height(DsSpace.md))
            }
            SchoolNoticeCard(
                "内置模板里的时间是公开常见的参考值，不是学校官方文件；各校实际安排以教务系统公布为准，改完记得保存。",
                tone = SchoolNoticeTone.Warning,
            )

            // ─── 基本信息 ───
            Spacer(Modifier.height(DsSpace.lg))
            SchoolCardTitle("基本信息")
            Spacer(Modifier.height(DsSpace.sm))
            DsField2(
                label = "学校名称",
                value = draft.name,
                onValueChange = { draft = draft.copy(name = it) },
                placeholder = "例如：安徽工业大学",
                hint = "显示在选择页与课表设置里",
                maxLength = 30,
            )
            Spacer(Modifier.height(DsSpace.md))
            DsField2(
                label = "地区",
                value = draft.region,
                onValueChange = { draft = draft.copy(region = it) },
                placeholder = "例如：安徽 · 芜湖",
                hint = "只用于搜索与归类，不影响课表计算",
                maxLength = 30,
            )
            Spacer(Modifier.height(DsSpace.md))
            // If fromRaw returns null for the selected value, the draft is left unchanged.
            DsSelectField2(
                label = "每周从哪天开始",
                options = WeekStart.entries.map { DsSelectOption(it.raw, it.label, it.shortLabel) },
                selectedValue = draft.weekStart.raw,
                onSelect = { raw -> WeekStart.fromRaw(raw)?.let { draft = draft.copy(weekStart = it) } },
                hint = "只改课表列的排列顺序，课程本身的星期不会变",
            )
            Spacer(Modifier.height(DsSpace.md))
            // The stepper keeps the term length between 1 and 30 weeks.
            DsStepper2(
                label = "每学期周数",
                value = draft.termWeeks,
                onValueChange = { draft = draft.copy(termWeeks = it) },
                min = 1,
                max = 30,
                unit = " 周",
            )

            // ─── 计算口径 ───
            Spacer(Modifier.height(DsSpace.lg))
            SchoolCardTitle("计算口径")
            Spacer(Modifier.height(DsSpace.sm))
            // As with the week start, a raw value that fromRaw cannot map leaves the parity scheme
            // unchanged.
            DsSelectField2(
                label = "单双周怎么算",
                options = ParityScheme.entries.map { DsSelectOption(it.raw, it.label, it.desc) },
                selectedValue = draft.parityScheme.raw,
                onSelect = { raw -> ParityScheme.fromRaw(raw)?.let { draft = draft.copy(parityScheme = it) } },
                hint = "各校口径不同，这一项直接决定「这周上不上」",
            )
            Spacer(Modifier.height(DsSpace.md))
            DsSelectField2(
                label = "节假日怎么算",
                options = HolidayPolicy.entries.map { DsSelectOption(it.raw, it.label, it.desc) },
                selectedValue = draft.holidayPolicy.raw,
                onSelect = { raw -> HolidayPolicy.fromRaw(raw)?.let { draft = draft.copy(holidayPolicy = it) } },
                hint = "只影响教学周次的推进，节假日本身在「节假日与调休」页维护",
            )

            // ─── 教务系统登录方式 ───
            Spacer(Modifier.height(DsSpace.lg))
            SchoolCardTitle("教务系统登录方式")
            Spacer(Modifier.height(DsSpace.xs))
            SchoolHint("只用于导入课表时提示你该走哪条路，氧课表不会替你直连任何学校系统。")
            Spacer(Modifier.height(DsSpace.sm))
            // Each toggle rebuilds the nested login object and then the whole profile, so the
            // draft is always replaced rather than mutated and Compose sees the change.
            SchoolSwitchRow(
                title = "账号密码登录",
                desc = "教务系统可以用学号 + 密码登录",
                checked = draft.login.passwordLogin,
                onCheckedChange = { draft = draft.copy(login = draft.login.copy(passwordLogin = it)) },
            )
            SchoolSwitchRow(
                title = "统一身份认证",
                desc = "需要跳转学校的统一身份认证页面",
                checked = draft.login.unifiedIdentity,
                onCheckedChange = { draft = draft.copy(login = draft.login.copy(unifiedIdentity = it)) },
            )
            SchoolSwitchRow(
                title = "扫码登录",
                desc = "可以用手机扫码登录教务系统",
                checked = draft.login.qrLogin,
                onCheckedChange = { draft = draft.copy(login = draft.login.copy(qrLogin = it)) },
            )
            SchoolSwitchRow(
                title = "需要验证码",
                desc = "登录时要图形或短信验证码",
                checked = draft.login.captcha,
                onCheckedChange = { draft = draft.copy(login = draft.login.copy(captcha = it)) },
            )
            SchoolSwitchRow(
                title = "需要校园网 / VPN",
                desc = "教务系统只在校园网内可访问",
                checked = draft.login.vpnRequired,
                onCheckedChange = { draft = draft.copy(login = draft.login.copy(vpnRequired = it)) },
            )
            Spacer(Modifier.height(DsSpace.md))
            DsField2(
                label = "教务门户域名",
                value = draft.login.portalHost,
                onValueChange = { draft = draft.copy(login = draft.login.copy(portalHost = it)) },
                placeholder = "例如：jwxt.example.edu.cn",
                hint = "只作提示用，不发起任何请求",
                maxLength = 60,
            )

            // ─── 作息时间 ───
            Spacer(Modifier.height(DsSpace.lg))
            SchoolCardTitle("作息时间")
            Spacer(Modifier.height(DsSpace.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(DsSpace.sm)) {
                // The label shows the season's start value, or a placeholder when it is null.
                SchoolFilterChip(
                    label = "夏季（${draft.summer.seasonStart ?: "未设区间"}）",
                    selected = schemeTab == SchemeTab.SUMMER,
                    onClick = { schemeTab = SchemeTab.SUMMER },
                )
                SchoolFilterChip(
                    label = "冬季（${draft.winter.seasonStart ?: "未设区间"}）",
                    selected = schemeTab == SchemeTab.WINTER,
                    onClick = { schemeTab = SchemeTab.WINTER },
                )
            }
            Spacer(Modifier.height(DsSpace.sm))
            SchoolHint("点一节可以改开始 / 结束时间；冬夏两套的节数必须一致，否则换季时整张表会错位。")
            Spacer(Modifier.height(DsSpace.sm))
            SchoolCard {
                SchoolSlotTable(
                    scheme = currentScheme,
                    onTapSlot = { editSlotNumber = it },
                )
                Spacer(Modifier.height(DsSpace.sm))
                // Changing the count resizes the active season's slot list, e.g. 10 slots stepped
                // down to 8 keeps slots 1–8, and stepped up to 12 appends two generated slots.
                DsStepper2(
                    label = "每天节数",
                    value = currentScheme.sectionCount,
                    onValueChange = { newCount ->
                        val resized = resizeSlots(currentScheme.slots, newCount)
                        draft =
                            if (schemeTab == SchemeTab.SUMMER) {
                                // currentScheme is the value captured at this composition, so the
                                // copy starts from the season as currently displayed.
                                draft.copy(summer = currentScheme.copy(slots = resized))
                            } else {
                                draft.copy(winter = currentScheme.copy(slots = resized))
                            }
                    },
                    min = 1,
                    max = 16,
                    unit = " 节",
                )
            }

            // ─── 实时预览 ───
            Spacer(Modifier.height(DsSpace.lg))
            SchoolCardTitle("实时预览")
            Spacer(Modifier.height(DsSpace.sm))
            SchoolHint("改完上面的内容，这里立刻按新档案重算。")
            Spacer(Modifier.height(DsSpace.sm))
            SchoolDaySelector(
                labels = dayLabels,
                selectedIndex = previewDay,
                onSelect = { previewDay = it },
            )
            Spacer(Modifier.height(DsSpace.md))
            SchoolDayPreviewCard(day = sampleDay)

            // ─── 保存区 ───
            Spacer(Modifier.height(DsSpace.lg))
            // Each validator message becomes its own error card, and the block disappears once the
            // list is empty.
            if (errors.isNotEmpty()) {
                SchoolCardTitle("还不能保存")
                Spacer(Modifier.height(DsSpace.sm))
                errors.forEach {
                    SchoolNoticeCard(it, tone = SchoolNoticeTone.Error)
                    Spacer(Modifier.height(DsSpace.sm))
                }
                Spacer(Modifier.height(DsSpace.sm))
            }
            // Unlike the header action, this button is disabled rather than ignoring the tap, so
            // onSave here only runs with an error-free draft.
            SchoolPrimaryButton(
                text = "保存这份作息",
                onClick = { onSave(draft) },
                modifier = Modifier.fillMaxWidth(),
                enabled = errors.isEmpty(),
            )
            Spacer(Modifier.height(DsSpace.huge))
        }
    }

    // If the active season has no slot with that number, for example after the count was reduced,
    // nothing is drawn for it.
    editSlotNumber?.let { number ->
        val slot = currentScheme.slotOf(number) ?: return@let
        SchoolSlotEditDialog(
            number = number,
            start = slot.startTime,
            end = slot.endTime,
            onDismiss = { editSlotNumber = null },
            onConfirm = { s, e ->
                val updated =
                    currentScheme.slots.map {
                        // Only the slot with the matching number gets the new times; its number
                        // and alias stay, and all other slots pass through unchanged.
                        if (it.number == number) it.copy(startTime = s, endTime = e) else it
                    }
                draft =
                    if (schemeTab == SchemeTab.SUMMER) {
                        draft.copy(summer = currentScheme.copy(slots = updated))
                    } else {
                        draft.copy(winter = currentScheme.copy(slots = updated))
                    }
                editSlotNumber = null
            },
        )
    }
}

/**
 * 学校作息编辑路由：优先编辑草稿，其次当前学校档案；两者都没有时显示空态，让用户先回上一级选学校。
 */
@Composable
fun SchoolProfileRoute(vm: AppViewModel, onBack: () -> Unit) {
    // The store is used directly for delete and save, while the view model handles navigation
    // state and refresh.
    val schoolStore = vm.core.schoolStore
    val context = LocalContext.current
    // An in-progress editing profile takes priority over the current school's profile.
    val profile = vm.schoolEditingProfile ?: currentSchoolProfile(vm)
    if (profile == null) {
        Column(modifier = Modifier.fillMaxSize().padding(DsSpace.xl)) {
            SchoolPageHeader(title = "学校作息", description = "还没选学校", onBack = onBack)
            SchoolEmptyState(
                title = "还没有学校作息档案",
                desc = "回到上一级挑一所学校；挑完之后这里可以逐项调整作息时间、周起始日和单双周口径。",
            )
        }
        return
    }
    // A null callback here is what hides the delete action on the screen for builtin profiles.
    val onDelete = if (profile.builtin) {
        null
    } else {
        {
            // Order matters: the profile is removed from the store first, then the open profile is
            // cleared and data is bumped so other screens refresh, and only then does navigation
            // go back.
            schoolStore.deleteCustomProfile(profile.id)
            vm.openSchoolProfile(null)
            vm.bumpData()
            onBack()
        }
    }
    // On success, the stored (possibly copied) profile is applied, opened as the editing profile
    // and the screen is left; the caller's draft is never written back directly.
    SchoolProfileScreen(
        profile = profile,
        onSave = { p ->
            // 内置档案保存时另存为自定义副本
            val stored = if (p.builtin) p.toCustomCopy() else p
            // An unreadable stored pack refuses the save rather than being overwritten.
            runCatching { schoolStore.saveCustomProfile(stored) }.onFailure {
                // The label returns from the onSave lambda, skipping apply and navigation, so the
                // user stays on the screen with the draft intact after the toast.
                Toast.makeText(context, it.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                return@SchoolProfileScreen
            }
            applySchoolProfile(vm, stored, true, true)
            vm.openSchoolProfile(stored)
            onBack()
        },
        onBack = onBack,
        onDelete = onDelete,
    )
}

/** 按节数截断或补齐时段；补的节从上一节结束（没有则 08:00）起，课间 10 分钟、每节 45 分钟。 */
private fun resizeSlots(slots: List<TimeSlot>, count: Int): List<TimeSlot> {
    // A zero or negative count yields no slots at all.
    if (count <= 0) return emptyList()
    // Shrinking keeps the first count slots untouched, including their custom times and aliases.
    if (count <= slots.size) return slots.take(count)
    val result = slots.toMutableList()
    // Worked example: if the last slot ends at "11:50" and two slots are added, they become
    // 12:00–12:45 and 12:55–13:40; with no slots the first one is 08:10–08:55, because the
    // 10-minute break is also added after 08:00.
    var lastEnd = slots.lastOrNull()?.endTime ?: "08:00"
    while (result.size < count) {
        val s = plusMinutes(lastEnd, 10)
        val e = plusMinutes(s, 45)
        lastEnd = e
        // New numbers and aliases continue from the list size, e.g. a list of 4 gains number 5
        // with alias "第5节".
        result.add(TimeSlot(number = result.size + 1, startTime = s, endTime = e, alias = "第${result.size + 1}节"))
    }
    return result
}

/**
 * Parses "HH:MM", counts a missing or non-numeric part as 0, adds the minutes and clamps to
 * 00:00–23:59 instead of wrapping, e.g. "23:30" plus 45 gives 1455, which is clamped to 1439 and
 * becomes "23:59".
 */
private fun plusMinutes(clock: String, minutes: Int): String {
    val p = clock.split(":")
    val total = ((p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0) + minutes)
        .coerceIn(0, 23 * 60 + 59)
    // Both parts are zero-padded so the result always has the "HH:MM" shape, e.g. 485 minutes
    // becomes "08:05".
    return (total / 60).toString().padStart(2, '0') + ":" + (total % 60).toString().padStart(2, '0')
}

// ════════════════════════════════════════════════
//  局部组件：节次编辑弹窗
// ════════════════════════════════════════════════

@Composable
private fun SchoolSlotEditDialog(
    number: Int,
    start: String,
    end: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Keyed on the slot number and its stored time, so opening another slot or a changed stored
    // value resets the local edit; the draft only changes when onConfirm is called.
    var s by remember(number, start) { mutableStateOf(start) }
    var e by remember(number, end) { mutableStateOf(end) }
    var pickingStart by remember { mutableStateOf(false) }
    var pickingEnd by remember { mutableStateOf(false) }

    // A tap on the dimmed backdrop dismisses the dialog without applying the picked times.
    Box(modifier = Modifier.fillMaxSize().background(DsColor.bgOverlay).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .padding(DsSpace.xl)
                .fillMaxWidth()
                .clip(RoundedCornerShape(DsRadius.dialog))
                .background(DsColor.surface)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { } // 卡片本身不响应点击
                .padding(DsSpace.xl),
        ) {
            DsText2("第 $number 节", role = TypeRole.Title, maxLines = 1, color = DsColor.textTitle)
            Spacer(Modifier.height(DsSpace.md))
            SchoolSlotTimeRow(label = "开始时间", value = s, onClick = { pickingStart = true })
            Spacer(Modifier.height(DsSpace.sm))
            SchoolSlotTimeRow(label = "结束时间", value = e, onClick = { pickingEnd = true })
            Spacer(Modifier.height(DsSpace.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(DsSpace.md)) {
                SchoolOutlineButton("取消", onClick = onDismiss, modifier = Modifier.weight(1f))
                // The current local strings are passed as they are, with no check here that the
                // start comes before the end.
                SchoolPrimaryButton("确定", onClick = { onConfirm(s, e) }, modifier = Modifier.weight(1f))
            }
        }
    }

    // The picker starts from the hour and minute read at fixed positions of an "HH:MM" string,
    // falling back to 08:00 when a part is not numeric.
    if (pickingStart) {
        DsTimePickerDialog(
            visible = pickingStart,
            onDismissRequest = { pickingStart = false },
            initialHour = s.substring(0, 2).toIntOrNull() ?: 8,
            initialMinute = s.substring(3, 5).toIntOrNull() ?: 0,
            title = "第 $number 节 · 开始时间",
            onResult = { h, m ->
                s = h.toString().padStart(2, '0') + ":" + m.toString().padStart(2, '0')
                pickingStart = false
            },
        )
    }
    // Same as the start picker, but a non-numeric part falls back to 08:45 so the default end lies
    // one 45-minute section after the default start.
    if (pickingEnd) {
        DsTimePickerDialog(
            visible = pickingEnd,
            onDismissRequest = { pickingEnd = false },
            initialHour = e.substring(0, 2).toIntOrNull() ?: 8,
            initialMinute = e.substring(3, 5).toIntOrNull() ?: 45,
            title = "第 $number 节 · 结束时间",
            onResult = { h, m ->
                e = h.toString().padStart(2, '0') + ":" + m.toString().padStart(2, '0')
                pickingEnd = false
            },
        )
    }
}

/**
 * The whole row is one tap target with at least 46dp height, showing the label on the left, taking
 * the remaining width, and the current time plus an edit marker on the right.
 */
@Composable
private fun SchoolSlotTimeRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(DsRadius.input))
            .background(DsColor.inputBg)
            .clickable(onClick = onClick)
            .padding(horizontal = DsSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsText2(label, role = TypeRole.Label, maxLines = 1, color = DsColor.textBody, modifier = Modifier.weight(1f))
        DsText2(value, role = TypeRole.BodyEmphasis, maxLines = 1, color = DsColor.textTitle)
        Spacer(Modifier.width(DsSpace.xs))
        DsText2("改", role = TypeRole.Caption, maxLines = 1, color = DsColor.primary)
    }
}
