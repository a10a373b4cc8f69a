/*
 * Holds one parsed voice command as an intent, its text forms, a confidence and typed slots, and
 * derives from them what callers need. Every slot accessor goes through slot(), so dayTarget,
 * weekNumber and describe() all read the first slot of each type. isConfident and isUnknown
 * combine into needsConfirmation, and describe() builds a short Chinese summary chosen by intent.
 */
package com.cyrovio.schedule.core.domain.voice

import kotlin.math.abs

/**
 * 语音命令的结构化表达。
 */
data class VoiceCommand(
    val intent: VoiceCommandIntent,
    val rawText: String,
    val normalizedText: String,
    val canonicalPhrase: String,
    val confidence: Float,
    val slots: List<CommandSlot> = emptyList(),
    val playback: PlaybackDirective? = null,
    val pageTarget: VoicePageTarget? = null,
    val speed: Float? = null,
    val ambiguousWith: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
) {
    val daySlot: CommandSlot? get() = slot(CommandSlotType.Day)
    val weekdaySlot: CommandSlot? get() = slot(CommandSlotType.Weekday)
    val weekSlot: CommandSlot? get() = slot(CommandSlotType.Week)
    val courseSlot: CommandSlot? get() = slot(CommandSlotType.Course)
    val querySlot: CommandSlot? get() = slot(CommandSlotType.Query)

    /**
     * A Day slot wins over a Weekday slot; a weekday whose normalized value is "3" yields
     * "weekday:3", and the result is null when neither slot exists.
     */
    val dayTarget: String?
        get() = when {
            daySlot?.normalized != null -> daySlot?.normalized
            weekdaySlot != null -> "weekday:${weekdaySlot?.normalized}"
            else -> null
        }

    /**
     * Relative words map to offsets from the current week, with last as -1; any other text is
     * parsed as an integer, so a non-numeric value or a missing Week slot gives null.
     */
    val weekNumber: Int?
        get() = when (weekSlot?.normalized) {
            "current" -> 0
            "next" -> 1
            "last" -> -1
            else -> weekSlot?.normalized?.toIntOrNull()
        }

    val isConfident: Boolean
        get() = confidence >= 0.75f

    val isUnknown: Boolean
        get() = intent == VoiceCommandIntent.Unknown

    /**
     * Unknown commands are never sent for confirmation, even when their confidence is below 0.75.
     */
    val needsConfirmation: Boolean
        get() = !isConfident && !isUnknown

    /**
     * Only the first slot of a type counts; later slots of the same type are ignored.
     */
    fun slot(type: CommandSlotType): CommandSlot? = slots.firstOrNull { it.type == type }

    fun describe(): String = when (intent) {
        VoiceCommandIntent.ReadSchedule -> buildString {
            append("朗读")
            // An unmapped day value falls through to the weekday slot, then to "当前"; a weekday
            // slot without intValue reads as 周一.
            append(
                daySlot?.normalized?.let { day ->
                    when (day) {
                        "today" -> "今天"
                        "tomorrow" -> "明天"
                        "dayAfter" -> "后天"
                        "dayAfterAfter" -> "大后天"
                        "yesterday" -> "昨天"
                        else -> null
                    }
                } ?: weekdaySlot?.let { "周${weekdayName(it.intValue ?: 1)}" } ?: "当前",
            )
            append("课表")
            courseSlot?.let { append("（${it.normalized}）") }
        }
        VoiceCommandIntent.ReadAssignments -> "朗读作业清单"
        VoiceCommandIntent.ReadExams -> "朗读考试安排"
        VoiceCommandIntent.ReadBriefing -> "朗读今日简报"
        VoiceCommandIntent.Playback -> playback?.label ?: "播放控制"
        VoiceCommandIntent.SetSpeed -> speed?.let { "把语速调到 ${formatSpeed(it)} 倍" } ?: "调整语速"
        VoiceCommandIntent.Search -> "搜索「${courseSlot?.normalized ?: querySlot?.normalized.orEmpty()}」"
        VoiceCommandIntent.OpenPage -> "打开${pageTarget?.label ?: "页面"}"
        VoiceCommandIntent.Help -> "查看语音命令帮助"
        VoiceCommandIntent.Unknown -> "没有听懂"
    }

    /**
     * Out-of-range indexes are clamped, so 0 gives 一 and 9 gives 日.
     */
    private fun weekdayName(index: Int): String = listOf("一", "二", "三", "四", "五", "六", "日")
        .getOrElse((index - 1).coerceIn(0, 6)) { "一" }

    // One decimal place when the value has no hundredths, otherwise two.
    private fun formatSpeed(value: Float): String {
        // For example, 1.25 gives scaled 12.5, which is 0.5 from its integer part, so the result
        // is "1.25"; 1.5 gives 15.0 and "1.5".
        val scaled = value * 10
        return if (abs(scaled - scaled.toInt()) < 0.01f) {
            String.format("%.1f", value)
        } else {
            String.format("%.2f", value)
        }
    }
}
