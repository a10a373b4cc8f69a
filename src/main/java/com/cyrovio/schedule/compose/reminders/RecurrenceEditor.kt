/*
 * Renders an editor for a reminder's recurrence rule and provides the pure helpers behind it. The
 * editor keeps no copy of the rule: it derives a mode from the Recurrence it is given, and every
 * edit builds a new Recurrence through switchMode, withAnchor, withUntil, withCount or a subclass
 * copy and passes it to onRecurrenceChange. Its only local state is which date or number dialog is
 * open. Validation via issues() and the preview via upcomingRecurrenceDates and recurrenceSummary
 * are recomputed from the same value on each recomposition. The formatting helpers turn dates,
 * times, weekdays and epoch milliseconds into Chinese display text using two Monday-first weekday
 * tables.
 */
package com.cyrovio.schedule.compose.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDatePickerDialog
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsDropdownRow
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsNavRow
import com.cyrovio.schedule.compose.uikit.DsNumberEditDialog
import com.cyrovio.schedule.compose.uikit.DsPickerOption
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsSegmented
import com.cyrovio.schedule.compose.uikit.DsSegmentedVariant
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.domain.WeekParity
import com.cyrovio.schedule.core.domain.reminder.Recurrence

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * 重复规则编辑器：重复方式、开始日期、每周星期 / 单双周设置、结束条件、校验提示与接下来 3 次预览。
 *
 * 内部已包裹 `ReminderRulesTheme`，可独立使用。
 */
@Composable
fun RecurrenceEditor(
    recurrence: Recurrence,
    onRecurrenceChange: (Recurrence) -> Unit,
    modifier: Modifier = Modifier,
    defaultAnchor: LocalDate = LocalDate.now(),
    today: LocalDate = LocalDate.now(),
) {
    // defaultAnchor and today default to LocalDate.now() in the system zone, and default arguments
    // are evaluated on every call, so a screen left open across midnight will move its preview and
    // its fallback anchor on the next recomposition.
    ReminderRulesTheme {
        RecurrenceEditorContent(
            recurrence = recurrence,
            onRecurrenceChange = onRecurrenceChange,
            modifier = modifier,
            defaultAnchor = defaultAnchor,
            today = today,
        )
    }
}

/**
 * Lays out three cards (rule, end conditions, preview) plus an optional issue panel, and composes
 * the date dialog and both number dialogs unconditionally, driving them only through their open
 * flags.
 */
@Composable
private fun RecurrenceEditorContent(
    recurrence: Recurrence,
    onRecurrenceChange: (Recurrence) -> Unit,
    modifier: Modifier,
    defaultAnchor: LocalDate,
    today: LocalDate,
) {
    // The mode is derived from the rule's subclass on every recomposition, so the dropdown and the
    // sub-sections always match the value the caller passed in.
    val mode = recurrence.toMode()
    val currentAnchor = recurrence.anchor
    // currentAnchor can be null (for example a None rule with no date), while anchor is never
    // null; it seeds mode switches, the default end date and the initial date of the dialogs.
    val anchor = currentAnchor ?: defaultAnchor

    // 当前打开的日期对话框与数值对话框。
    var openDateField by remember { mutableStateOf<DateField?>(null) }
    // A single nullable field means at most one number dialog is open at a time; null means both
    // are closed.
    var numberDialog by remember { mutableStateOf<NumberField?>(null) }

    Column(modifier = modifier.fillMaxWidth()) {
        // 1. 重复方式
        DsSectionHeader("重复规则")
        DsGroupCard {
            val modes = RecurrenceMode.entries
            // Options are keyed by the enum constant's name, and onSelected maps the name back; a
            // name that matches no constant is ignored rather than raising an error.
            DsDropdownRow(
                label = "重复方式",
                options = modes.map { DsPickerOption(it.label, it.name) },
                selected = mode.name,
                onSelected = { name ->
                    val target = modes.firstOrNull { it.name == name }
                    if (target != null) onRecurrenceChange(recurrence.switchMode(target, anchor))
                },
                description = mode.description,
            )
            DsDivider()
            // Shows the formatted anchor only when the rule actually has one; the fallback anchor
            // is never displayed here.
            DsNavRow(
                label = "开始日期",
                description = if (mode == RecurrenceMode.NONE) "只在这一天触发一次" else "后续重复都从这个日期起算",
                value = currentAnchor?.let { formatShortDate(it) } ?: "",
                onClick = { openDateField = DateField.ANCHOR },
            )
            when (mode) {
                RecurrenceMode.WEEKLY -> {
                    DsDivider()
                    // toMode yields WEEKLY only for Recurrence.Weekly, so this cast holds as long
                    // as toMode and this when stay in step.
                    val weekly = recurrence as Recurrence.Weekly
                    // An empty day set stands for the anchor's weekday, so a toggle first expands
                    // it. With a Monday anchor and no days, tapping Wednesday gives {1} + 3 = {1,
                    // 3}. Tapping Monday gives {1} - 1 = an empty set, which again displays Monday
                    // as selected.
                    WeeklyDaySection(
                        selectedDays = weekly.daysOfWeek,
                        anchorDay = weekly.anchor.dayOfWeek,
                        onToggle = { day ->
                            val current = weekly.daysOfWeek.ifEmpty { setOf(weekly.anchor.dayOfWeek.value) }
                            val next = if (current.contains(day)) current - day else current + day
                            onRecurrenceChange(weekly.copy(daysOfWeek = next))
                        },
                    )
                }
                RecurrenceMode.MONTHLY -> {
                    DsDivider()
                    // Monthly rules have no extra fields in this editor, only an explanatory hint.
                    InlineHint(text = "每月提醒固定在开始日期所在的那一天；当月没有该日时自动取月末。")
                }
                RecurrenceMode.PARITY -> {
                    DsDivider()
                    // As with Weekly, the cast relies on toMode mapping PARITY only to
                    // SemesterWeekParity. The two callbacks only open dialogs; the edits
                    // themselves happen in the dialog block at the end of this function.
                    ParitySection(
                        parity = recurrence as Recurrence.SemesterWeekParity,
                        onChange = onRecurrenceChange,
                        onPickSemesterStart = { openDateField = DateField.SEMESTER },
                        onEditTotalWeeks = { numberDialog = NumberField.TOTAL_WEEKS },
                    )
                }
                // None and Daily have no extra controls; a Daily interval carried over by
                // switchMode is kept but cannot be edited here.
                RecurrenceMode.NONE, RecurrenceMode.DAILY -> Unit
            }
            DsGroupBottomSpacer()
        }

        Spacer(Modifier.height(16.dp))

        // 2. 结束条件
        DsSectionHeader("结束条件")
        DsGroupCard {
            // Switching on sets the end date to the anchor plus three months. plusMonths clamps to
            // the end of a shorter month, so an anchor on the 31st can land on the 30th or
            // earlier. Switching off clears the field with null.
            val untilEnabled = recurrence.until != null
            DsSwitchRow(
                label = "设置结束日期",
                description = "到这一天为止（含当天）",
                checked = untilEnabled,
                onCheckedChange = { on ->
                    onRecurrenceChange(recurrence.withUntil(if (on) anchor.plusMonths(3) else null))
                },
            )
            val untilDate = recurrence.until
            if (untilDate != null) {
                // The warning is shown only when a real anchor exists, matching the check in
                // issues(), which also needs both dates.
                DsNavRow(
                    label = "结束日期",
                    description = if (currentAnchor != null && untilDate.isBefore(currentAnchor)) "结束日期早于开始日期，不会产生提醒" else "最后一次提醒不会晚于这一天",
                    value = formatShortDate(untilDate),
                    onClick = { openDateField = DateField.UNTIL },
                )
            }
            DsDivider()
            val countEnabled = recurrence.count != null
            // Turning the limit on starts it at 10 occurrences; turning it off stores null,
            // meaning unlimited.
            DsSwitchRow(
                label = "限制重复次数",
                description = "达到次数后停止，避免无限重复",
                checked = countEnabled,
                onCheckedChange = { on ->
                    onRecurrenceChange(recurrence.withCount(if (on) 10 else null))
                },
            )
            val count = recurrence.count
            if (count != null) {
                DsNavRow(
                    label = "重复次数",
                    description = "从第一次触发开始计数",
                    value = "$count 次",
                    onClick = { numberDialog = NumberField.COUNT },
                )
            }
            DsGroupBottomSpacer()
        }

        // 3. 校验提示（仅非空时显示）
        val issues = recurrence.issues()
        if (issues.errors.isNotEmpty() || issues.hints.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            IssuePanel(issues = issues)
        }

        Spacer(Modifier.height(16.dp))

        // 4. 接下来 3 次预览
        DsSectionHeader("接下来 3 次")
        DsGroupCard {
            // Uses the explicit today value rather than the current clock, so callers can pin the
            // preview.
            OccurrencePreview(recurrence, today)
            DsGroupBottomSpacer()
        }
    }

    // ---- 对话框区 ----
    val dialogInitial = when (openDateField) {
        DateField.ANCHOR -> anchor
        // Uses the same three-month default as the end-date switch, so the picker opens on the
        // date the switch would have chosen.
        DateField.UNTIL -> recurrence.until ?: anchor.plusMonths(3)
        // as? leaves this null for any other subclass, and the anchor is used instead.
        DateField.SEMESTER -> (recurrence as? Recurrence.SemesterWeekParity)?.semesterStart ?: anchor
        null -> anchor
    }
    val dateTitle = when (openDateField) {
        DateField.ANCHOR -> "选择开始日期"
        DateField.UNTIL -> "选择结束日期"
        DateField.SEMESTER -> "选择学期开始日期"
        null -> "选择日期"
    }
    // The year range spans five years on either side of both today and the initial date. With
    // today in year Y and an initial date in Y+1, the range is Y-5..Y+6, so the initial year is
    // always inside it.
    DsDatePickerDialog(
        open = openDateField != null,
        title = dateTitle,
        initialYear = dialogInitial.year,
        initialMonth = dialogInitial.monthValue,
        initialDay = dialogInitial.dayOfMonth,
        yearRange = (minOf(today.year, dialogInitial.year) - 5)..(maxOf(today.year, dialogInitial.year) + 5),
        onDismiss = { openDateField = null },
        onConfirm = { y, m, d ->
            val picked = LocalDate.of(y, m, d)
            when (openDateField) {
                // withAnchor keeps the subclass. For Weekly, changing the anchor also changes the
                // weekday implied by an empty day set.
                DateField.ANCHOR -> onRecurrenceChange(recurrence.withAnchor(picked))
                DateField.UNTIL -> onRecurrenceChange(recurrence.withUntil(picked))
                DateField.SEMESTER -> {
                    // Because of as?, the confirm does nothing unless the rule is a
                    // SemesterWeekParity at the moment of confirmation.
                    val sp = recurrence as? Recurrence.SemesterWeekParity
                    if (sp != null) onRecurrenceChange(sp.copy(semesterStart = picked))
                }
                null -> Unit
            }
            openDateField = null
        },
    )
    // toInt truncates toward zero, so 12.7 becomes 12, and coerceIn keeps the stored count between
    // 1 and 1000, matching the dialog's range.
    DsNumberEditDialog(
        open = numberDialog == NumberField.COUNT,
        title = "重复次数",
        initialValue = (recurrence.count ?: 10).toFloat(),
        valueRange = 1f..1000f,
        unit = "次",
        onDismiss = { numberDialog = null },
        onConfirm = { v -> onRecurrenceChange(recurrence.withCount(v.toInt().coerceIn(1, 1000))) },
    )
    // 22 weeks is the same default switchMode uses. The clamp to 1..520 matches the range that
    // issues() treats as valid.
    DsNumberEditDialog(
        open = numberDialog == NumberField.TOTAL_WEEKS,
        title = "学期总周数",
        initialValue = ((recurrence as? Recurrence.SemesterWeekParity)?.totalWeeks ?: 22).toFloat(),
        valueRange = 1f..520f,
        unit = "周",
        onDismiss = { numberDialog = null },
        onConfirm = { v ->
            val sp = recurrence as? Recurrence.SemesterWeekParity
            if (sp != null) onRecurrenceChange(sp.copy(totalWeeks = v.toInt().coerceIn(1, 520)))
        },
    )
}

// ===== 频次模式 =====

/**
 * 把现有 Recurrence 映射为模式枚举，与各子类一一对应。
 */
private fun Recurrence.toMode(): RecurrenceMode = when (this) {
    is Recurrence.None -> RecurrenceMode.NONE
    is Recurrence.Daily -> RecurrenceMode.DAILY
    is Recurrence.Weekly -> RecurrenceMode.WEEKLY
    is Recurrence.MonthlySameDay -> RecurrenceMode.MONTHLY
    is Recurrence.SemesterWeekParity -> RecurrenceMode.PARITY
}

/**
 * 切换模式时尽量继承原有可继承字段（锚点、结束条件、间隔/星期/总周数），避免丢参。
 */
private fun Recurrence.switchMode(target: RecurrenceMode, fallbackAnchor: LocalDate): Recurrence {
    // The end date and the count always carry over unchanged, whatever the source and target modes
    // are.
    val u = this.until
    val c = this.count
    // Only None may keep a null anchor; every other target gets a, falling back to the editor's
    // default when the source had none.
    val a = this.anchor ?: fallbackAnchor
    return when (target) {
        // Passes this.anchor as it is, even when null, instead of a, so switching to None never
        // invents a start date.
        RecurrenceMode.NONE -> Recurrence.None(anchor = this.anchor, until = u, count = c)
        RecurrenceMode.DAILY -> {
            // The interval is kept only when switching to the same subclass. A Weekly rule with
            // interval 2 switched to Daily starts over at 1.
            val interval = when (this) {
                is Recurrence.Daily -> interval
                else -> 1
            }
            Recurrence.Daily(anchor = a, interval = interval, until = u, count = c)
        }
        RecurrenceMode.WEEKLY -> {
            // Day selections survive only when switching Weekly to Weekly; from any other mode the
            // set starts empty, which means "the anchor's weekday".
            val days = when (this) {
                is Recurrence.Weekly -> daysOfWeek
                else -> emptySet()
            }
            val interval = when (this) {
                is Recurrence.Weekly -> interval
                else -> 1
            }
            Recurrence.Weekly(anchor = a, daysOfWeek = days, interval = interval, until = u, count = c)
        }
        RecurrenceMode.MONTHLY -> {
            val interval = when (this) {
                is Recurrence.MonthlySameDay -> interval
                else -> 1
            }
            Recurrence.MonthlySameDay(anchor = a, interval = interval, until = u, count = c)
        }
        RecurrenceMode.PARITY -> {
            // Each semester field is reused only from an existing SemesterWeekParity; otherwise it
            // gets ALL parity, a as the semester start, and 22 weeks.
            val parity = (this as? Recurrence.SemesterWeekParity)?.parity ?: WeekParity.ALL
            val semStart = (this as? Recurrence.SemesterWeekParity)?.semesterStart ?: a
            val total = (this as? Recurrence.SemesterWeekParity)?.totalWeeks ?: 22
            Recurrence.SemesterWeekParity(
                anchor = a,
                parity = parity,
                semesterStart = semStart,
                totalWeeks = total,
                until = u,
                count = c,
            )
        }
    }
}

// ===== Weekly 星期多选 =====

@Composable
private fun WeeklyDaySection(
    selectedDays: Set<Int>,
    anchorDay: DayOfWeek,
    onToggle: (Int) -> Unit,
) {
    // 未选任何天时按开始日期所在的星期显示为选中。
    val selected = selectedDays.ifEmpty { setOf(anchorDay.value) }
    // The displayed set can differ from selectedDays: when none are chosen, the anchor's weekday
    // shows as selected without being stored.
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
        DsText(text = "重复星期", style = DsType.sectionHeader)
        Spacer(Modifier.height(8.dp))
        // 7 天按每行 4 个分组。
        val rows = (1..7).toList().chunked(4)
        // chunked(4) splits 1..7 into [1, 2, 3, 4] and [5, 6, 7], giving two rows.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            rows.forEach { rowDays ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Values follow ISO numbering, so DayOfWeek.of(1) is Monday and 7 is Sunday;
                    // this is the same numbering stored in daysOfWeek.
                    rowDays.forEach { value ->
                        val day = DayOfWeek.of(value)
                        DayChip(
                            label = weekdayShort(day),
                            selected = selected.contains(value),
                            modifier = Modifier.weight(1f),
                            onClick = { onToggle(value) },
                        )
                    }
                    // 当行不足 4 天，用 spacer 占位，保证 chip 宽度一致。
                    repeat(4 - rowDays.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The count uses the displayed set, but the empty branch is tested against the stored set,
        // so the "N days" text appears only for real selections.
        DsText(
            text = if (selectedDays.isEmpty()) {
                "未选择星期时，默认按开始日期的星期（${weekdayShort(anchorDay)}）重复。"
            } else {
                "已选择 ${selected.size} 天；再次点击可取消。"
            },
            style = DsType.helper.copy(fontSize = 11.sp),
        )
    }
}

/**
 * A pill-shaped toggle whose fill, border and text colour all switch on selected; the ripple is
 * turned off by the null indication.
 */
@Composable
private fun DayChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val haptic = rememberDsHaptic()
    val shape = DsShapes.pill
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(shape)
            .background(if (selected) DsColor.primarySoft else DsColor.surface95)
            .border(DsElevation.hairline, if (selected) DsColor.primary else DsColor.border, shape)
            .clickable(interactionSource = interactionSource, indication = null) {
                // The haptic tick fires before onToggle runs, so feedback does not wait on the
                // caller's state update.
                haptic(DsHapticType.VirtualKey)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        DsText(
            text = label,
            style = DsType.badge.copy(color = if (selected) DsColor.primary else DsColor.textBody, fontSize = 12.sp),
            maxLines = 1,
        )
    }
}

// ===== 单双周 =====

@Composable
private fun ParitySection(
    parity: Recurrence.SemesterWeekParity,
    onChange: (Recurrence) -> Unit,
    onPickSemesterStart: () -> Unit,
    onEditTotalWeeks: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
        DsText(text = "单双周", style = DsType.sectionHeader)
        Spacer(Modifier.height(8.dp))
        val parities = listOf("每周", "单周", "双周")
        // Maps the parity to a segment index in the same order as the parities label list; the two
        // lists must stay aligned.
        val selected = when (parity.parity) {
            WeekParity.ALL -> 0
            WeekParity.ODD -> 1
            WeekParity.EVEN -> 2
        }
        // Index 0, and any index the control might report outside 0..2, maps to ALL.
        DsSegmented(
            options = parities,
            selectedIndex = selected,
            onSelect = { idx ->
                val p = when (idx) {
                    1 -> WeekParity.ODD
                    2 -> WeekParity.EVEN
                    else -> WeekParity.ALL
                }
                onChange(parity.copy(parity = p))
            },
            variant = DsSegmentedVariant.Outlined,
        )
        Spacer(Modifier.height(6.dp))
        DsText(
            text = "按学期开始日期所在周为第 1 周计算。",
            style = DsType.helper.copy(fontSize = 11.sp),
        )
    }
    // These rows sit outside the padded column, so they use their own row padding instead of the
    // section's inset.
    DsNavRow(
        label = "学期开始",
        description = "第 1 周从这一天所在的星期一开始",
        value = formatShortDate(parity.semesterStart),
        onClick = onPickSemesterStart,
    )
    // The description quotes the current totalWeeks, so it updates as soon as the number dialog
    // confirms.
    DsNavRow(
        label = "学期总周数",
        description = "单双周只在第 1 到第 ${parity.totalWeeks} 周内生效",
        value = "${parity.totalWeeks} 周",
        onClick = onEditTotalWeeks,
    )
}

// ===== 提示与校验 =====

@Composable
private fun InlineHint(text: String) {
    // Renders a full-width, small helper-text line with the same horizontal inset as the sections.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        DsText(text = text, style = DsType.helper.copy(fontSize = 11.sp))
    }
}

/**
 * Errors describe rules that cannot produce reminders; hints are advisory. Only errors turn the
 * panel red.
 */
internal data class RecurrenceIssues(val errors: List<String>, val hints: List<String>)

/**
 * Collects every failing rule rather than stopping at the first, so several messages can appear
 * together.
 */
internal fun Recurrence.issues(): RecurrenceIssues {
    val errors = mutableListOf<String>()
    val hints = mutableListOf<String>()
    val a = anchor
    if (a == null) errors += "请选择开始日期。"
    val u = until
    /**
     * The order check runs only when both dates exist; a missing anchor is already reported above.
     */
    if (u != null && a != null && u.isBefore(a)) errors += "结束日期不能早于开始日期。"
    val c = count
    /**
     * The editor's own dialog clamps the count to at least 1, so this catches values that came
     * from elsewhere.
     */
    if (c != null && c < 1) errors += "重复次数至少为 1 次。"
    /**
     * Having both an end date and a count is allowed; it is reported only as a hint.
     */
    if (u != null && c != null) hints += "结束日期与重复次数同时设置时，以先到者为准。"
    if (this is Recurrence.SemesterWeekParity) {
        // Here anchor is the subclass's own property, used directly without a null check, so the
        // semester start may equal the anchor but may not come after it.
        if (semesterStart.isAfter(anchor)) errors += "学期开始日期不能晚于开始日期。"
        // Matches the 1..520 clamp in the total-weeks dialog.
        if (!(totalWeeks in 1..520)) errors += "学期总周数需在 1 到 520 之间。"
    }
    return RecurrenceIssues(errors, hints)
}

/**
 * Colours the whole panel as an error when at least one error exists, even if hints are listed as
 * well.
 */
@Composable
private fun IssuePanel(issues: RecurrenceIssues) {
    val hasErrors = issues.errors.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DsShapes.sm)
            .background(if (hasErrors) DsColor.errorSoft else DsColor.bgPress)
            .border(DsElevation.hairline, if (hasErrors) DsColor.error else DsColor.border, DsShapes.sm)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Errors are listed before hints, each in its own list order.
        issues.errors.forEach { msg -> IssueLine(text = msg, isError = true) }
        issues.hints.forEach { msg -> IssueLine(text = msg, isError = false) }
    }
}

/**
 * The 6dp top padding lowers the 4dp dot to line up with the first line of text when a message
 * wraps.
 */
@Composable
private fun IssueLine(text: String, isError: Boolean) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(4.dp)
                .clip(DsShapes.pill)
                .background(if (isError) DsColor.errorText else DsColor.textHelper),
        )
        Spacer(Modifier.width(8.dp))
        DsText(
            text = text,
            style = DsType.helper.copy(color = if (isError) DsColor.errorText else DsColor.textHelper, fontSize = 11.5.sp),
        )
    }
}

// ===== 增强预览：接下来 3 次 =====

@Composable
private fun OccurrencePreview(recurrence: Recurrence, today: LocalDate) {
    // Remembered by recurrence and today compared with equals, so the date search does not rerun
    // on recompositions that change neither.
    val dates = remember(recurrence, today) { upcomingRecurrenceDates(recurrence, today, limit = 3) }
    // The summary is cheap string building and is rebuilt on every recomposition.
    val summary = recurrenceSummary(recurrence)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DsText(text = summary, style = DsType.rowDesc)
        // An empty list covers a missing anchor, an end date before the start, or no hit within
        // the search windows.
        if (dates.isEmpty()) {
            DsText(
                text = "当前设置没有可用的触发日期。",
                style = DsType.helper.copy(fontSize = 11.5.sp),
            )
        } else {
            // Badges are numbered from 1 in list order, which is the order returned by
            // occurrencesBetween.
            dates.forEachIndexed { index, date ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(DsShapes.pill)
                            .background(DsColor.primarySoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        DsText(
                            text = (index + 1).toString(),
                            style = DsType.badge.copy(color = DsColor.primary, fontSize = 11.sp),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        DsText(text = formatDateFull(date), style = DsType.rowTitle.copy(fontSize = 13.5.sp), maxLines = 1)
                        // The label is relative to the same today that anchored the search.
                        DsText(
                            text = relativeDayLabel(date, today),
                            style = DsType.helper.copy(fontSize = 11.sp),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

// ===== 纯函数工具 =====

/**
 * 取一条规则从 today 起的前 [limit] 个触发日期。
 * 边界：
 * - 没有 anchor 或 [limit] 不为正时返回空。
 * - 锚点晚于今天（还没到开始日）：直接以 anchor 为起点。
 */
fun upcomingRecurrenceDates(recurrence: Recurrence, today: LocalDate, limit: Int): List<LocalDate> {
    if (limit <= 0) return emptyList()
    val anchor = recurrence.anchor ?: return emptyList()
    // The search starts at the later of today and the anchor; when the two are equal, the anchor
    // is used.
    val origin = if (today.isAfter(anchor)) today else anchor
    // 先探测约 200 天，不够再每次延长 2 年，最多 6 次；超出 until 时截到 until。
    val untilCap = recurrence.until
    // The windows grow as origin+200 days, then two more years each round; after six rounds the
    // widest window is origin plus 200 days plus 10 years.
    var probeEnd = origin.plusDays(200)
    var result = emptyList<LocalDate>()
    repeat(6) {
        // The window end is cut back to until whenever it would pass it.
        val end = if (untilCap != null && probeEnd.isAfter(untilCap)) untilCap else probeEnd
        // until lies before the search start, so no date can qualify.
        if (end.isBefore(origin)) return emptyList()
        // Each round searches again from origin over the wider window rather than appending, so
        // result always holds every hit up to end.
        result = recurrence.occurrencesBetween(origin, end)
        if (result.size >= limit) return result.take(limit)
        // 已达 until 后没有更多，也直接返回现有结果。
        if (untilCap != null && !end.isBefore(untilCap)) return result.take(limit)
        probeEnd = probeEnd.plusYears(2)
    }
    // After six rounds the list may still hold fewer than limit dates, for example with a sparse
    // rule, and it is returned unchanged.
    return result.take(limit)
}

/**
 * 把规则压缩为一句人话摘要，用于预览。
 */
fun recurrenceSummary(recurrence: Recurrence): String {
    // With an empty day set, Weekly summarises the anchor's weekday. Days are sorted Monday first:
    // {3, 1} with interval 1 reads "每周一、三", and with interval 2 reads "每 2 周的周一、周三".
    val body: String = when (recurrence) {
        is Recurrence.None -> "不重复"
        is Recurrence.Daily -> if (recurrence.interval <= 1) "每天" else "每 ${recurrence.interval} 天"
        is Recurrence.Weekly -> {
            val days = recurrence.daysOfWeek.ifEmpty { setOf(recurrence.anchor.dayOfWeek.value) }.sorted()
            if (recurrence.interval <= 1) {
                "每周" + days.joinToString("、") { weekdayNarrow(DayOfWeek.of(it)) }
            } else {
                "每 ${recurrence.interval} 周的周" + days.joinToString("、周") { weekdayNarrow(DayOfWeek.of(it)) }
            }
        }
        is Recurrence.MonthlySameDay -> {
            // The day comes from the anchor, so an anchor on the 31st always reads "31 日", even
            // for months that end earlier.
            val day = recurrence.anchor.dayOfMonth
            if (recurrence.interval <= 1) "每月 $day 日" else "每 ${recurrence.interval} 个月的 $day 日"
        }
        is Recurrence.SemesterWeekParity -> {
            val parity = when (recurrence.parity) {
                WeekParity.ALL -> "每教学周"
                WeekParity.ODD -> "学期单周"
                WeekParity.EVEN -> "学期双周"
            }
            "$parity · 共 ${recurrence.totalWeeks} 周"
        }
    }
    // The end-condition suffix is appended to every mode, including None.
    return body + recurrence.constraintSuffix()
}

/** 结束条件附加在摘要末尾的后缀。 */
private fun Recurrence.constraintSuffix(): String {
    // The count comes before the end date, so a rule with both reads like "每天 · 共 10 次 · 至
    // <date>".
    val sb = StringBuilder()
    val c = count
    if (c != null) sb.append(" · 共 ").append(c).append(" 次")
    val u = until
    if (u != null) sb.append(" · 至 ").append(formatShortDate(u))
    return sb.toString()
}

// ---- Recurrence 拷贝：用 when+copy 显式派发到各子类 ----

private fun Recurrence.withAnchor(anchor: LocalDate): Recurrence = when (this) {
    is Recurrence.None -> copy(anchor = anchor)
    is Recurrence.Daily -> copy(anchor = anchor)
    is Recurrence.Weekly -> copy(anchor = anchor)
    is Recurrence.MonthlySameDay -> copy(anchor = anchor)
    is Recurrence.SemesterWeekParity -> copy(anchor = anchor)
}

/**
 * Copies the rule within its own subclass with a new end date; null removes the end date.
 */
private fun Recurrence.withUntil(until: LocalDate?): Recurrence = when (this) {
    is Recurrence.None -> copy(until = until)
    is Recurrence.Daily -> copy(until = until)
    is Recurrence.Weekly -> copy(until = until)
    is Recurrence.MonthlySameDay -> copy(until = until)
    is Recurrence.SemesterWeekParity -> copy(until = until)
}

/**
 * Copies the rule within its own subclass with a new count; null removes the limit.
 */
private fun Recurrence.withCount(count: Int?): Recurrence = when (this) {
    is Recurrence.None -> copy(count = count)
    is Recurrence.Daily -> copy(count = count)
    is Recurrence.Weekly -> copy(count = count)
    is Recurrence.MonthlySameDay -> copy(count = count)
    is Recurrence.SemesterWeekParity -> copy(count = count)
}

// ===== 星期与日期格式化 =====

/** 周几短标签（周一、周二…）。 */
fun weekdayShort(day: DayOfWeek): String = WEEKDAY_SHORT[day.value - 1]

/** 周几窄标签（一、二…）。 */
fun weekdayNarrow(day: DayOfWeek): String = WEEKDAY_NARROW[day.value - 1]

/** LocalTime → HH:mm。 */
fun formatClock(time: LocalTime): String =
    "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"

/** 从 0 点起算的分钟数 → HH:mm。 */
fun formatMinuteOfDay(minuteOfDay: Int): String {
    // The double modulo also wraps negative values: -30 becomes 1410, i.e. 23:30, and 1500 becomes
    // 60, i.e. 01:00.
    val m = ((minuteOfDay % 1440) + 1440) % 1440
    return "${(m / 60).toString().padStart(2, '0')}:${(m % 60).toString().padStart(2, '0')}"
}

/** LocalDate → "yyyy年M月d日 周一"。 */
fun formatDateFull(date: LocalDate): String {
    // The month and day are not zero-padded; only formatClock and formatMinuteOfDay pad their
    // parts.
    val dow = weekdayShort(date.dayOfWeek)
    return "${date.year}年${date.monthValue}月${date.dayOfMonth}日 $dow"
}

/** LocalDate → "M月d日 周一"（短）。 */
fun formatShortDate(date: LocalDate): String {
    val dow = weekdayShort(date.dayOfWeek)
    return "${date.monthValue}月${date.dayOfMonth}日 $dow"
}

/** 相对今日标签：今天 / 明天 / 后天 / N 天后 / 已过期。 */
fun relativeDayLabel(date: LocalDate, today: LocalDate): String {
    // DAYS.between returns a negative count for past dates, and those all fall through to the
    // expired label.
    val days = ChronoUnit.DAYS.between(today, date)
    return when {
        days == 0L -> "今天"
        days == 1L -> "明天"
        days == 2L -> "后天"
        // From three days on, the label shows the count, for example "5 天后".
        days > 2L -> "$days 天后"
        else -> "已过期"
    }
}

/** epoch-ms → "yyyy年M月d日 HH:mm"，用 [zone] 转换。 */
fun formatStamp(millis: Long, zone: ZoneId): String {
    // The same instant can fall on different calendar days in different zones, so the date part
    // depends on zone as well as on millis.
    val zdt = Instant.ofEpochMilli(millis).atZone(zone)
    return "${zdt.year}年${zdt.monthValue}月${zdt.dayOfMonth}日 ${formatClock(zdt.toLocalTime())}"
}

// ===== 内部枚举 =====

/** 日期选择对话框当前编辑的字段。 */
private enum class DateField { ANCHOR, UNTIL, SEMESTER }

/**
 * Identifies the number dialog that is open: the occurrence count or the semester's total weeks.
 */
private enum class NumberField { COUNT, TOTAL_WEEKS }

/**
 * Both arrays are indexed by DayOfWeek.value - 1, so Monday is at index 0 and Sunday at index 6.
 */
private val WEEKDAY_SHORT = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
private val WEEKDAY_NARROW = arrayOf("一", "二", "三", "四", "五", "六", "日")
