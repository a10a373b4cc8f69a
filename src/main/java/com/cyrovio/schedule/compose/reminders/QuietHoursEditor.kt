/*
 * Renders an editor for a QuietHours value and reports every change upward instead of holding the
 * value itself. The public entry wraps the content in ReminderRulesTheme. The content clamps the
 * incoming value and derives the start and end minute of day, a 7-bit weekday mask and a
 * cross-midnight flag. It then lays out the enable switch, the two time rows, warning hints,
 * weekday chips, the important-reminder switch and a live status block. Each edit builds a new
 * QuietHours and passes it to onQuietHoursChange, while allowImportant travels through its own
 * callback. The only local state is which time field the picker dialog is editing.
 */
package com.cyrovio.schedule.compose.reminders

import androidx.compose.foundation.background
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
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsNavRow
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsTimePickerDialog
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.domain.reminder.QuietHours
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * nowMillis is a default argument, so it is read again on each call from the parent; the status
 * block shows the time of the last recomposition, not a ticking clock.
 */
@Composable
fun QuietHoursEditor(
    quietHours: QuietHours,
    onQuietHoursChange: (QuietHours) -> Unit,
    modifier: Modifier = Modifier,
    allowImportant: Boolean = false,
    onAllowImportantChange: (Boolean) -> Unit = {},
    nowMillis: Long = System.currentTimeMillis(),
) {
    ReminderRulesTheme {
        QuietHoursEditorContent(
            quietHours = quietHours,
            onQuietHoursChange = onQuietHoursChange,
            modifier = modifier,
            allowImportant = allowImportant,
            onAllowImportantChange = onAllowImportantChange,
            nowMillis = nowMillis,
        )
    }
}

@Composable
private fun QuietHoursEditorContent(
    quietHours: QuietHours,
    onQuietHoursChange: (QuietHours) -> Unit,
    modifier: Modifier,
    allowImportant: Boolean,
    onAllowImportantChange: (Boolean) -> Unit,
    nowMillis: Long,
) {
    // Keyed on quietHours, so clamping reruns only when the caller passes a different value; every
    // later edit copies this clamped value, which means out-of-range fields are sent back already
    // clamped.
    val quiet = remember(quietHours) { normalize(quietHours) }
    val zone = quiet.zone
    val startMinute = quiet.startMinute
    val endMinute = quiet.endMinute
    val weekdayMask = quiet.weekdayMask and 0b1111111
    // A window such as 22:00 to 07:00 (1320 > 420) crosses midnight; equal minutes mean an empty
    // window, not a crossing one.
    val crossesMidnight = startMinute > endMinute
    val enabled = quiet.isEnabled
    // A null value keeps the time picker hidden; setting START or END opens it for that field.
    var editingField by remember { mutableStateOf<TimeField?>(null) }

    Column(modifier.fillMaxWidth()) {
        DsSectionHeader(title = "免打扰时段")

        // Turning the switch on goes through enableQuietHours, which repairs an empty window or
        // mask. Turning it off replaces the whole value with QuietHours.disabled(zone) rather than
        // a copy of the current one.
        DsGroupCard {
            // ── 总开关 + 当前窗口摘要 ──
            DsSwitchRow(
                title = "启用免打扰",
                description = windowSummary(
                    startMinute = startMinute,
                    endMinute = endMinute,
                    weekdayMask = weekdayMask,
                ),
                checked = enabled,
                onCheckedChange = { checked ->
                    onQuietHoursChange(
                        if (checked) enableQuietHours(quiet) else QuietHours.disabled(zone),
                    )
                },
            )

            DsDivider()

            // ── 开始时间 ──
            DsNavRow(
                title = "开始时间",
                subtitle = "免打扰从这一刻开始",
                value = formatMinuteOfDay(startMinute),
                onClick = { editingField = TimeField.START },
            )

            // ── 结束时间 ──
            DsNavRow(
                title = "结束时间",
                subtitle = if (startMinute == endMinute) {
                    "与开始时间相同，时段关闭"
                } else {
                    "时段长度 ${durationLabel(startMinute, endMinute)}"
                },
                value = formatMinuteOfDay(endMinute),
                onClick = { editingField = TimeField.END },
            )

            // ── 跨夜提示 ──
            if (crossesMidnight) {
                // Shown only when start is later than end; it does not depend on the enable
                // switch.
                CrossMidnightHint(endMinute = endMinute)
            }

            // Drawn only while the switch is off, and the hint itself draws nothing unless the
            // window or the mask is empty.
            if (!enabled) {
                QuietDisabledHint(
                    start = startMinute,
                    end = endMinute,
                    mask = weekdayMask,
                )
            }

            DsDivider()

            // ── 生效星期 ──
            WeekdaySection(
                mask = weekdayMask,
                onMaskChange = { next ->
                    onQuietHoursChange(quiet.copy(weekdayMask = next and 0b1111111))
                },
            )

            DsDivider()

            // ── 重要提醒穿透 ──
            DsSwitchRow(
                title = "允许重要提醒穿透",
                description = "免打扰时段内仍会发送并响铃重要提醒",
                checked = allowImportant,
                onCheckedChange = onAllowImportantChange,
            )

            DsDivider()

            // ── 当前状态 ──
            QuietStatus(
                current = quiet,
                nowMillis = nowMillis,
                zone = zone,
            )

            DsGroupBottomSpacer()
        }
    }

    // The dialog's title and initial time are taken from this snapshot at composition. The confirm
    // handler reads editingField again when it is clicked. With END and endMinute 420, the dialog
    // opens at hour 7, minute 0.
    val pickingField = editingField
    DsTimePickerDialog(
        visible = pickingField != null,
        onDismiss = { editingField = null },
        title = when (pickingField) {
            TimeField.START -> "免打扰开始时间"
            TimeField.END -> "免打扰结束时间"
            null -> "选择时间"
        },
        initialHour = (if (pickingField == TimeField.END) endMinute else startMinute) / 60,
        initialMinute = (if (pickingField == TimeField.END) endMinute else startMinute) % 60,
        onConfirm = { hour, minute ->
            val time = LocalTime.of(hour, minute)
            val minuteOfDay = time.hour * 60 + time.minute
            onQuietHoursChange(
                when (editingField) {
                    // LocalTime.of checks that the hour is 0–23 and the minute is 0–59, so the
                    // minute of day stays within 0..1439; for example, 23:30 becomes 1410.
                    TimeField.START -> quiet.copy(startMinute = minuteOfDay)
                    TimeField.END -> quiet.copy(endMinute = minuteOfDay)
                    // Without a field being edited, the clamped current value is sent back
                    // unchanged. The picker is then closed in either case.
                    null -> quiet
                },
            )
            editingField = null
        },
    )
}

@Composable
private fun CrossMidnightHint(endMinute: Int) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 12.dp)
            .clip(DsShapes.sm)
            .background(DsColor.warningSoft)
            .padding(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            DsText(
                text = "跨夜时段",
                style = DsType.badge.copy(color = DsColor.warningText, fontSize = 12.sp),
            )
            DsText(
                text = "结束时间落在次日 ${formatMinuteOfDay(endMinute)}；清晨那一段按前一天的星期开关生效。",
                style = DsType.helper.copy(fontSize = 11.sp),
            )
        }
    }
}

@Composable
private fun QuietDisabledHint(start: Int, end: Int, mask: Int) {
    // Both reasons can apply at once and are joined into one sentence. These are the two cases in
    // which an enabled window would never match.
    val reasons = buildList {
        if (start == end) add("开始与结束时间相同")
        if (mask == 0) add("未选择任何星期")
    }
    // With a valid window and at least one day, a disabled editor shows no hint.
    if (reasons.isEmpty()) return

    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 12.dp)
            .clip(DsShapes.sm)
            .background(DsColor.warningSoft)
            .padding(12.dp),
    ) {
        DsText(
            text = "${reasons.joinToString("，")}，免打扰不会生效。",
            style = DsType.helper.copy(color = DsColor.warningText, fontSize = 11.5.sp),
        )
    }
}

@Composable
private fun WeekdaySection(
    mask: Int,
    onMaskChange: (Int) -> Unit,
) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(text = "生效星期", style = DsType.sectionHeader, modifier = Modifier.weight(1f))
            // Bit 0 is Monday, because DayOfWeek.of(1) is MONDAY. So 0b0011111 is Monday to Friday
            // and 0b1100000 is Saturday and Sunday. A shortcut is highlighted only on an exact
            // match, so Monday–Saturday lights none of the three.
            MaskShortcut("全选", mask == 0b1111111) { onMaskChange(0b1111111) }
            Spacer(Modifier.width(6.dp))
            MaskShortcut("工作日", mask == 0b0011111) { onMaskChange(0b0011111) }
            Spacer(Modifier.width(6.dp))
            MaskShortcut("周末", mask == 0b1100000) { onMaskChange(0b1100000) }
        }
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Days 1..7 split into [1,2,3,4] and [5,6,7], giving a row of four chips and a row of
            // three.
            for (chunk in (1..7).toList().chunked(4)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (day in chunk) {
                        val weekday = DayOfWeek.of(day)
                        // The infix and binds tighter than !=, so this tests the day's bit. For
                        // example, mask 0b0011111 and day 6 test bit 32, which is 0, so Saturday
                        // shows as unchecked.
                        val checked = mask and (1 shl (day - 1)) != 0
                        DayToggle(
                            label = weekdayShort(weekday),
                            selected = checked,
                            modifier = Modifier.weight(1f),
                        ) { onMaskChange(toggleMask(mask, day)) }
                    }
                    // Pads the three-chip row with one weighted spacer, so its chips keep the same
                    // width as the four in the first row.
                    repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        DsText(
            text = "当前：${maskSummary(mask)}",
            style = DsType.helper.copy(fontSize = 11.sp),
        )
    }
}

@Composable
private fun MaskShortcut(label: String, selected: Boolean, onClick: () -> Unit) {
    val haptic = rememberDsHaptic()
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .height(26.dp)
            .clip(DsShapes.pill)
            .background(if (selected) DsColor.primarySoft else DsColor.bgPress)
            .clickable(interactionSource = interaction, indication = null) {
                // The haptic fires before the callback; the ripple is disabled because indication
                // is null.
                haptic(DsHapticType.VirtualKey)
                onClick()
            }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText(
            text = label,
            style = DsType.badge.copy(
                color = if (selected) DsColor.primary else DsColor.textHelper,
                fontSize = 11.sp,
            ),
            maxLines = 1,
        )
    }
}

@Composable
private fun DayToggle(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val haptic = rememberDsHaptic()
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .height(36.dp)
            .clip(DsShapes.pill)
            .background(if (selected) DsColor.primarySoft else DsColor.surface95)
            .clickable(interactionSource = interaction, indication = null) {
                // Same haptic-then-callback order as the shortcuts; the pill background alone
                // marks the selection.
                haptic(DsHapticType.VirtualKey)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        DsText(
            text = label,
            style = DsType.badge.copy(
                color = if (selected) DsColor.primary else DsColor.textBody,
                fontSize = 12.sp,
            ),
            maxLines = 1,
        )
    }
}

@Composable
private fun QuietStatus(current: QuietHours, nowMillis: Long, zone: ZoneId) {
    // nextAllowed is asked for only while the window is active, and its result is shown as a local
    // time in the quiet-hours zone.
    val active = current.isQuiet(nowMillis)
    val nextAllowed = if (active) {
        Instant.ofEpochMilli(current.nextAllowed(nowMillis))
            .atZone(zone)
            .toLocalTime()
    } else {
        null
    }
    // The reference time uses the same zone as the window, so the date and clock line match what
    // isQuiet was evaluated against.
    val reference = Instant.ofEpochMilli(nowMillis).atZone(zone)

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(DsShapes.pill)
                    .background(if (active) DsColor.primary else DsColor.textPlaceholder),
            )
            Spacer(Modifier.width(8.dp))
            DsText(
                text = if (active) "当前处于免打扰时段" else "当前不在免打扰时段",
                style = DsType.rowTitle.copy(fontSize = 13.sp),
                maxLines = 1,
            )
        }
        // There are three outcomes: active shows when reminders resume, inactive but enabled shows
        // the schedule, and disabled shows only the reference line.
        if (nextAllowed != null) {
            DsText(
                text = "提醒将在 ${formatClock(nextAllowed)} 之后恢复。",
                style = DsType.helper.copy(fontSize = 12.sp),
            )
        } else if (current.isEnabled) {
            DsText(
                text = "生效于：${maskSummary(current.weekdayMask and 0b1111111)}，${formatMinuteOfDay(current.startMinute)} 起。",
                style = DsType.helper.copy(fontSize = 11.5.sp),
            )
        }
        DsText(
            text = "基准 ${reference.year}年${reference.monthValue}月${reference.dayOfMonth}日 " +
                formatClock(reference.toLocalTime()),
            style = DsType.helper.copy(fontSize = 10.sp),
        )
    }
}

/**
 * Marks which end of the window the time picker is currently editing.
 */
private enum class TimeField { START, END }

/**
 * Clamps both minutes to 0..1439 (00:00–23:59) and keeps only the seven weekday bits; for example,
 * 1500 becomes 1439 and mask 0b10000001 becomes 0b0000001.
 */
private fun normalize(quiet: QuietHours): QuietHours = quiet.copy(
    startMinute = quiet.startMinute.coerceIn(0, 1439),
    endMinute = quiet.endMinute.coerceIn(0, 1439),
    weekdayMask = quiet.weekdayMask and 0b1111111,
)

/** 重新启用时恢复一个有效窗口，避免沿用“开始=结束”这类不会生效的状态。 */
private fun enableQuietHours(quiet: QuietHours): QuietHours {
    // An empty window falls back to 22:00–07:00 (1320 to 420 minutes), and an empty mask becomes
    // every day. A non-empty window and mask are kept as they are.
    val hasValidWindow = quiet.startMinute != quiet.endMinute
    val start = if (hasValidWindow) quiet.startMinute else 22 * 60
    val end = if (hasValidWindow) quiet.endMinute else 7 * 60
    val mask = quiet.weekdayMask and 0b1111111
    return quiet.copy(
        startMinute = start,
        endMinute = end,
        weekdayMask = if (mask == 0) 0b1111111 else mask,
    )
}

private fun windowSummary(startMinute: Int, endMinute: Int, weekdayMask: Int): String {
    // Checked first, so an empty window never gets a next-day tag or a weekday summary.
    if (startMinute == endMinute) return "开始与结束相同，暂未启用"
    // For example, 1320 → 420 is a crossing, so the next-day tag is appended after the end time.
    val cross = startMinute > endMinute
    val crossLabel = if (cross) "（次日）" else ""
    return "${formatMinuteOfDay(startMinute)} → ${formatMinuteOfDay(endMinute)}$crossLabel · ${maskSummary(weekdayMask)}"
}

/**
 * Exact named patterns win first. Any other mask lists its days in Monday-first order; for
 * example, 0b0000101 gives the short names for Monday and Wednesday joined with 、.
 */
private fun maskSummary(mask: Int): String = when (val clamped = mask and 0b1111111) {
    0 -> "未选择星期"
    0b0011111 -> "工作日"
    0b1100000 -> "周末"
    0b1111111 -> "每天"
    else -> (1..7)
        .filter { clamped and (1 shl (it - 1)) != 0 }
        .joinToString("、") { weekdayShort(DayOfWeek.of(it)) }
}

private fun durationLabel(startMinute: Int, endMinute: Int): String {
    // The second modulo turns a negative difference into a positive one. With start 1320 and end
    // 420: 420−1320 = −900, −900 % 1440 = −900, −900 + 1440 = 540 and 540 % 1440 = 540, giving 9
    // hours. With start 60 and end 150 the result is 90, giving 1 hour 30 minutes.
    val totalMinutes = ((endMinute - startMinute) % (24 * 60) + 24 * 60) % (24 * 60)
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
        // Zero occurs only when start equals end, a case the end-time row already replaces with
        // its own subtitle.
        totalMinutes == 0 -> "0 分钟"
        hours == 0 -> "$minutes 分钟"
        minutes == 0 -> "$hours 小时"
        else -> "$hours 小时 $minutes 分钟"
    }
}

/**
 * Flips the bit for day 1..7, which is bit 0..6. For example, mask 0b0011111 with day 3 clears bit
 * 0b100 to give 0b0011011; the final mask drops any bits above Sunday.
 */
private fun toggleMask(mask: Int, day: Int): Int {
    val bit = 1 shl (day - 1)
    val updated = if (mask and bit != 0) mask and bit.inv() else mask or bit
    return updated and 0b1111111
}
