/*
 * Renders the voice settings page as a stateless form: every control derives a new VoiceSettings
 * from the current one with copy(...) or a helper such as toggleTrigger, and passes it to onChange
 * without keeping any local state. The caller owns the settings and must pass the updated value
 * back in as settings before any switch, slider or chip shows the change. Sections appear in a
 * fixed order: presets, speed and timbre, announce triggers, quiet hours, read-aloud content,
 * playback behaviour, a summary, validation results and a footer. The summary and the validation
 * list are recomputed from the same settings object on each recomposition, so they always reflect
 * the latest value the caller passed in. weekdayLabel supplies the short Chinese day names for the
 * quiet-hours day chips.
 */
package com.cyrovio.schedule.compose.voice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsDropdownRow
import com.cyrovio.schedule.compose.uikit.DsPickerOption
import com.cyrovio.schedule.compose.uikit.DsSegmented
import com.cyrovio.schedule.compose.uikit.DsSliderRow
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.voice.AnnounceTrigger
import com.cyrovio.schedule.core.domain.voice.InterruptPolicy
import com.cyrovio.schedule.core.domain.voice.VoiceIssueSeverity
import com.cyrovio.schedule.core.domain.voice.VoicePresets
import com.cyrovio.schedule.core.domain.voice.VoiceSettings
import com.cyrovio.schedule.core.domain.voice.VoiceSettingsSummary
import com.cyrovio.schedule.core.domain.voice.VoiceSettingsValidator
import com.cyrovio.schedule.core.domain.voice.VoiceTimbre
import com.cyrovio.schedule.core.domain.voice.describeDays
import com.cyrovio.schedule.core.domain.voice.formatMinute

import java.time.DayOfWeek

/**
 * Each callback builds its result from the settings captured at this composition. Two edits fired
 * before the caller recomposes would each start from the same snapshot, so the later one drops the
 * earlier change. onOpenHelp and onReset default to no-ops, so the footer buttons do nothing
 * unless the caller wires them.
 */
@Composable
fun VoiceSettingsScreen(
    settings: VoiceSettings,
    onChange: (VoiceSettings) -> Unit,
    onBack: () -> Unit,
    onOpenHelp: () -> Unit = {},
    onReset: () -> Unit = {},
) {
    // The badge repeats the current timbre's label, so it changes as soon as a new timbre is
    // chosen in the dropdown below.
    VoicePageScaffold(
        title = "语音设置",
        subtitle = "语速 · 音色 · 播报时机",
        onBack = onBack,
        badge = settings.timbre.label, // 显示当前音色
    ) {
        // —— 场景预设：一键套用 ——
        VoiceSection("场景预设", trailing = "一键套用") {
            // The presets row and its explanatory note are stacked in one padded column with 8dp
            // gaps.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The horizontal scroll lets any number of preset chips fit on one line instead of
                // wrapping or clipping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip is highlighted only when the current speed and trigger set equal the
                    // preset's. Timbre and quiet hours are not compared, so a chip stays lit after
                    // the user changes only the timbre.
                    VoicePresets.all.forEach { (label, preset) ->
                        val active = settings.speed == preset.speed && settings.triggers == preset.triggers
                        // Copies the preset's speed, timbre, triggers and quiet hours into the
                        // current settings, keeping every other field.
                        VoiceChip(label, active) {
                            // Applying a preset emits one combined copy, so the caller receives a
                            // single update rather than four separate ones.
                            onChange(
                                settings.copy(
                                    speed = preset.speed,
                                    timbre = preset.timbre,
                                    triggers = preset.triggers,
                                    quiet = preset.quiet,
                                )
                            )
                        }
                    }
                }
                // The note states which fields a preset overwrites; that list matches the four
                // fields copied in the chip handler above.
                DsText(
                    "预设会覆盖语速、音色、播报时机与免打扰；之后仍可逐项微调。",
                    DsType.rowDesc,
                )
            }
        }

        // —— 语速与音色 ——
        VoiceSection("语速与音色") {
            // The speed slider writes the raw float straight into settings. Two decimals let
            // quarter steps such as 0.75 and 1.25 display exactly.
            DsSliderRow(
                title = "语速",
                value = settings.speed,
                onValueChange = { onChange(settings.copy(speed = it)) },
                valueRange = 0.5f..2.0f,
                desc = "0.5 倍适合逐字听，2.0 倍适合通勤快速浏览",
                steps = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f),
                unit = "×",
                decimals = 2,
            )
            // Dividers sit between rows inside a section, but no divider follows the last row.
            DsDivider()
            // Pitch takes the same 0.5 to 2.0 range as speed, but its step list omits 1.75.
            DsSliderRow(
                title = "音调",
                value = settings.pitch,
                onValueChange = { onChange(settings.copy(pitch = it)) },
                valueRange = 0.5f..2.0f,
                desc = "高一点更清亮，低一点更沉稳",
                steps = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f),
                decimals = 1,
            )
            // The divider separates the pitch row from the volume row.
            DsDivider()
            // Volume is stored as a 0 to 1 fraction but shown as a percentage. For example, a
            // stored 0.6 displays as 60, and dragging to 80 stores 80 / 100 = 0.8; coerceIn keeps
            // any out-of-range slider value inside 0 to 1.
            DsSliderRow(
                title = "音量",
                value = settings.volume * 100,
                onValueChange = { onChange(settings.copy(volume = (it / 100).coerceIn(0f, 1f))) },
                valueRange = 0f..100f,
                desc = "与系统媒体音量相乘，不会超过系统上限",
                steps = listOf(0f, 20f, 40f, 60f, 80f, 100f),
                unit = "%",
                decimals = 0,
            )
            // The divider separates the volume row from the timbre dropdown.
            DsDivider()
            // Each option's value is the enum constant's name, and its text joins label and
            // description. onSelect maps the name back with find, so an unknown name is ignored
            // instead of throwing.
            DsDropdownRow(
                title = "音色",
                options = VoiceTimbre.entries.map { DsPickerOption("${it.label} · ${it.description}", it.name) },
                selectedValue = settings.timbre.name,
                onSelect = { name ->
                    VoiceTimbre.entries.find { it.name == name }?.let { onChange(settings.copy(timbre = it)) }
                },
                desc = "实际音色取决于系统 TTS 引擎是否提供对应发音人",
            )
            // The divider separates the timbre dropdown from the pause slider.
            DsDivider()
            // segmentPauseScale is a multiplier on the pause between spoken segments, using the
            // same range and step list as pitch.
            DsSliderRow(
                title = "段落停顿",
                value = settings.segmentPauseScale,
                onValueChange = { onChange(settings.copy(segmentPauseScale = it)) },
                valueRange = 0.5f..2.0f,
                desc = "课表较长时调低，听到重点时调高",
                steps = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f),
                unit = "×",
                decimals = 1,
            )
        }

        // —— 播报时机 ——
        VoiceSection("播报时机", trailing = "${settings.triggers.size} 项") {
            // The section header's trailing text counts the enabled triggers, so it updates as
            // these switches are toggled.
            Column {
                // One switch is drawn per AnnounceTrigger constant in declaration order. Adding a
                // constant adds a row automatically, and each row reads its state through has and
                // flips it through toggleTrigger.
                AnnounceTrigger.entries.forEach { trigger ->
                    DsSwitchRow(
                        title = trigger.label,
                        checked = settings.has(trigger),
                        onCheckedChange = { onChange(settings.toggleTrigger(trigger)) },
                        desc = trigger.description,
                    )
                    // The divider after the last trigger separates the list from the lead-time
                    // dropdown.
                    DsDivider()
                }
                // Lead minutes are offered only from this fixed list and are parsed back from the
                // option string. If parsing fails, 10 is stored.
                DsDropdownRow(
                    title = "提前量",
                    options = listOf(5, 10, 15, 20, 30, 45, 60).map { DsPickerOption("提前 $it 分钟", it.toString()) },
                    selectedValue = settings.leadMinutes.toString(),
                    onSelect = { onChange(settings.copy(leadMinutes = it.toIntOrNull() ?: 10)) },
                    desc = "用于课前、作业截止与考试提醒",
                )
                // Repeat count ranges over 0 to 3, where 0 is labelled as no repeat. A failed
                // parse stores 0.
                DsDropdownRow(
                    title = "重复次数",
                    options = (0..3).map { n ->
                        DsPickerOption(if (n == 0) "不重复" else "重复 $n 次", n.toString())
                    },
                    selectedValue = settings.repeatCount.toString(),
                    onSelect = { onChange(settings.copy(repeatCount = it.toIntOrNull() ?: 0)) },
                    desc = "重要提醒可以多念一遍",
                )
            }
        }

        // —— 免打扰 ——
        VoiceSection("免打扰", trailing = if (settings.quiet.enabled) "已开启" else "关闭") {
            // The quiet-hours column holds the master switch plus the detail rows shown only while
            // it is on.
            Column {
                // The switch description comes from quiet.describe(), so it summarises the current
                // window even while the detail rows are hidden.
                DsSwitchRow(
                    title = "免打扰时段",
                    checked = settings.quiet.enabled,
                    onCheckedChange = { onChange(settings.copy(quiet = settings.quiet.copy(enabled = it))) },
                    desc = settings.quiet.describe(),
                )
                // Start, end, day and exception controls are composed only while quiet hours are
                // enabled. Turning the switch off hides them but keeps their values in settings.
                if (settings.quiet.enabled) {
                    // The divider separates the master switch from the detail rows.
                    DsDivider()
                    // 48 half-hour slots cover a day. Index i has minute value i * 30, so index 17
                    // gives 510 and the last gives 1410. Start and end share this one list.
                    val times = (0 until 48).map { DsPickerOption(formatMinute(it * 30), (it * 30).toString()) }
                    // Both time dropdowns store the minute value parsed from the option. A failed
                    // parse emits nothing, which differs from the fallbacks used by the lead and
                    // repeat dropdowns.
                    DsDropdownRow(
                        title = "开始时间",
                        options = times,
                        selectedValue = settings.quiet.startMinute.toString(),
                        onSelect = { value ->
                            value.toIntOrNull()?.let { onChange(settings.copy(quiet = settings.quiet.copy(startMinute = it))) }
                        },
                    )
                    // The divider separates the start-time row from the end-time row.
                    DsDivider()
                    // Start and end are set independently and never compared here, so an end time
                    // earlier than the start time is stored as chosen.
                    DsDropdownRow(
                        title = "结束时间",
                        options = times,
                        selectedValue = settings.quiet.endMinute.toString(),
                        onSelect = { value ->
                            value.toIntOrNull()?.let { onChange(settings.copy(quiet = settings.quiet.copy(endMinute = it))) }
                        },
                        desc = "结束时间早于开始时间表示跨午夜",
                    )
                    // The divider separates the end-time row from the day picker.
                    DsDivider()
                    // 星期多选
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The caption above the chips summarises the selected day set through
                        // describeDays.
                        DsText("生效日期 · ${describeDays(settings.quiet.days)}", DsType.rowDesc)
                        // DayOfWeek.entries runs Monday to Sunday, so chunked(4) yields two rows:
                        // Monday to Thursday, then Friday to Sunday.
                        DayOfWeek.entries.chunked(4).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Each day in a row becomes one chip; on marks whether it is
                                // currently in the quiet-hours day set.
                                row.forEach { day ->
                                    val on = day in settings.quiet.days
                                    // Tapping a chip toggles only that day, and the caller
                                    // receives the whole new set through onChange.
                                    VoiceChip(weekdayLabel(day), on) {
                                        // The day set is rebuilt with set minus or plus, so the
                                        // stored set is never mutated. Deselecting every day is
                                        // allowed and yields an empty set.
                                        val newDays = if (day in settings.quiet.days) settings.quiet.days - day
                                        else settings.quiet.days + day
                                        // Only days changes; the other quiet-hours fields are kept
                                        // by copy.
                                        onChange(settings.copy(quiet = settings.quiet.copy(days = newDays)))
                                    }
                                }
                            }
                        }
                    }
                    // The divider separates the day picker from the exception switches.
                    DsDivider()
                    // This flag and allowUrgent below only store the user's choice; this screen
                    // does not decide which reminders break through.
                    DsSwitchRow(
                        title = "考试提醒穿透免打扰",
                        checked = settings.quiet.allowExamReminders,
                        onCheckedChange = { onChange(settings.copy(quiet = settings.quiet.copy(allowExamReminders = it))) },
                        desc = "考试前 N 分钟的提醒仍然播报",
                    )
                    // The divider separates the two exception switches.
                    DsDivider()
                    // Like the exam exception, this flag is saved inside the quiet-hours settings
                    // and is hidden whenever quiet hours are off.
                    DsSwitchRow(
                        title = "紧急提醒穿透免打扰",
                        checked = settings.quiet.allowUrgent,
                        onCheckedChange = { onChange(settings.copy(quiet = settings.quiet.copy(allowUrgent = it))) },
                        desc = "仅用于明确的紧急播报",
                    )
                }
            }
        }

        // —— 朗读内容开关 ——
        VoiceSection("朗读内容") {
            // Each switch in this section flips exactly one Boolean field of settings.
            Column {
                // Each row in this section keeps the same order: read the field, flip it with
                // copy, emit through onChange.
                DsSwitchRow(title = "朗读地点", checked = settings.readLocations, onCheckedChange = { onChange(settings.copy(readLocations = it)) })
                // The divider separates the location row from the teacher row.
                DsDivider()
                // The teacher switch writes readTeachers, following the same pattern.
                DsSwitchRow(title = "朗读老师", checked = settings.readTeachers, onCheckedChange = { onChange(settings.copy(readTeachers = it)) })
                // The divider separates the teacher row from the week row.
                DsDivider()
                // Week reading is stored even outside detailed mode; the description only tells
                // the user when it takes effect.
                DsSwitchRow(title = "朗读周次", checked = settings.readWeeks, onCheckedChange = { onChange(settings.copy(readWeeks = it)) }, desc = "只在详细模式下生效")
                // The divider separates the week row from the assignments row.
                DsDivider()
                // The assignments switch writes readAssignments.
                DsSwitchRow(title = "包含作业", checked = settings.readAssignments, onCheckedChange = { onChange(settings.copy(readAssignments = it)) })
                // The divider separates the assignments row from the exams row.
                DsDivider()
                // The exams switch writes readExams.
                DsSwitchRow(title = "包含考试", checked = settings.readExams, onCheckedChange = { onChange(settings.copy(readExams = it)) })
                // The divider separates the exams row from the SSML switch.
                DsDivider()
                // useSsml only chooses whether pronunciation markup is used; the speech code
                // decides how to apply it.
                DsSwitchRow(
                    title = "SSML 多音字",
                    checked = settings.useSsml,
                    onCheckedChange = { onChange(settings.copy(useSsml = it)) },
                    desc = "用拼音标注「重修 / 银行」这类多音字；关闭后按 TTS 默认读法",
                )
            }
        }

        // —— 播放行为 ——
        VoiceSection("播放行为") {
            // The playback section stacks the interrupt-policy selector, its description and four
            // behaviour switches.
            Column {
                // Segment labels follow enum order, so index i in the segmented control
                // corresponds to InterruptPolicy.entries[i].
                val policies = InterruptPolicy.entries.map { it.label }
                // coerceAtLeast(0) turns a not-found index of -1 into the first segment, and
                // getOrNull drops any index outside the entries.
                DsSegmented(
                    options = policies,
                    selectedIndex = InterruptPolicy.entries.indexOf(settings.interruptPolicy).coerceAtLeast(0),
                    onSelect = { index ->
                        InterruptPolicy.entries.getOrNull(index)?.let { onChange(settings.copy(interruptPolicy = it)) }
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
                // The settings value is itself an enum entry, so first always finds a match here
                // and yields the current policy's description.
                DsText(
                    InterruptPolicy.entries.first { it == settings.interruptPolicy }.description,
                    DsType.rowDesc,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                )
                // The divider separates the policy block from the behaviour switches.
                DsDivider()
                // autoResume writes one Boolean through copy, like every switch in this section.
                DsSwitchRow(
                    title = "自动续读",
                    checked = settings.autoResume,
                    onCheckedChange = { onChange(settings.copy(autoResume = it)) },
                    desc = "插播结束后回到原位置继续",
                )
                // The divider separates the auto-resume row from the screen-change row.
                DsDivider()
                // announceScreenChanges stores the user's choice only; this screen does not read
                // titles aloud.
                DsSwitchRow(
                    title = "页面切换播报",
                    checked = settings.announceScreenChanges,
                    onCheckedChange = { onChange(settings.copy(announceScreenChanges = it)) },
                    desc = "进入新页面时朗读标题，可能比较吵",
                )
                // The divider separates the screen-change row from the haptics row.
                DsDivider()
                // hapticOnSegment is stored as a single flag.
                DsSwitchRow(
                    title = "分段触感",
                    checked = settings.hapticOnSegment,
                    onCheckedChange = { onChange(settings.copy(hapticOnSegment = it)) },
                    desc = "每读完一段轻震一下",
                )
                // The divider separates the haptics row from the keep-screen-on row.
                DsDivider()
                // This last row has no description and no trailing divider.
                DsSwitchRow(
                    title = "朗读时保持屏幕常亮",
                    checked = settings.keepScreenOn,
                    onCheckedChange = { onChange(settings.copy(keepScreenOn = it)) },
                )
            }
        }

        // —— 当前摘要 ——
        VoiceSection("当前摘要") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The summary lines are rebuilt from settings on each recomposition, in body text
                // colour. Each line is capped at three lines of text.
                VoiceSettingsSummary.lines(settings).forEach { line ->
                    DsText(line, DsType.rowDesc.copy(color = DsColor.textBody), maxLines = 3)
                }
            }
        }

        // —— 校验提示 ——
        val issues = VoiceSettingsValidator.validate(settings)
        // The results section appears only when validation returns issues, and its header shows
        // how many.
        if (issues.isNotEmpty()) {
            VoiceSection("检查结果", trailing = "${issues.size} 条") {
                // The issue list uses the same 7dp spacing as the summary.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // The suggestion is appended after a full-width semicolon only when it is not
                    // blank. For example, message A with suggestion B shows as A；B, while a blank
                    // suggestion shows just A.
                    issues.forEach { issue ->
                        val text = issue.message + if (issue.suggestion.isBlank()) "" else "；${issue.suggestion}"
                        VoiceNotice(
                            text,
                            when (issue.severity) {
                                // Each validator severity maps one to one onto a notice style, so
                                // the when lists every case.
                                VoiceIssueSeverity.Error -> VoiceNoticeKind.Error
                                // Warning issues map to warning notices.
                                VoiceIssueSeverity.Warning -> VoiceNoticeKind.Warning
                                // Info issues map to info notices.
                                VoiceIssueSeverity.Info -> VoiceNoticeKind.Info
                            },
                        )
                    }
                }
            }
        }

        // —— 底部更多 ——
        VoiceSection("更多") {
            // The footer column stacks the action buttons above a note about the system speech
            // engine.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The help and reset actions are passed straight through, and onReset does not
                // touch settings here.
                VoiceFooter(
                    secondaryLabel = "查看命令帮助",
                    onSecondary = onOpenHelp,
                    resetLabel = "恢复默认",
                    onReset = onReset,
                )
                // The 2dp spacer adds a little extra room between the buttons and the note below.
                Spacer(modifier = Modifier.height(2.dp))
                // The note points users to the system settings for offline voice packs.
                DsText(
                    "语音引擎跟随系统：可在系统设置中安装离线中文语音包，再回到这里试听音色。",
                    DsType.rowDesc,
                )
            }
        }
    }
}

/**
 * The when covers all seven DayOfWeek constants, so no else branch is needed.
 */
private fun weekdayLabel(day: DayOfWeek): String = when (day) {
    // Each branch returns the short Chinese name shown on a day chip.
    DayOfWeek.MONDAY -> "周一"
    // Tuesday's branch works the same way.
    DayOfWeek.TUESDAY -> "周二"
    // Wednesday's branch works the same way.
    DayOfWeek.WEDNESDAY -> "周三"
    // Thursday's branch works the same way.
    DayOfWeek.THURSDAY -> "周四"
    // Friday's branch works the same way.
    DayOfWeek.FRIDAY -> "周五"
    // Saturday's branch works the same way.
    DayOfWeek.SATURDAY -> "周六"
    // Sunday, the last constant, ends the two-row chip layout.
    DayOfWeek.SUNDAY -> "周日"
}
