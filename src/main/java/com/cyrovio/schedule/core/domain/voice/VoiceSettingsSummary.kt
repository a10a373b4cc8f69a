/*
 * Turns a VoiceSettings snapshot into short Chinese text for display. lines builds five fixed
 * groups and hands trigger and content wording to triggerSummary and contentSummary. quietStatus
 * asks the quiet-hours object whether it is active and formats its resume minute with
 * formatMinute.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale

/** Human-readable summaries of voice settings. */
object VoiceSettingsSummary {

    /** Summary lines, one per settings group. */
    fun lines(settings: VoiceSettings): List<String> {
        // Volume is truncated, not rounded, so 0.999 shows as 99%.
        val line1 =
            "语速 ${formatSpeed(settings.speed)} · 音色 ${settings.timbre.label} · 音量 ${(settings.volume * 100).toInt()}%"
        val line2 = "播报时机：${triggerSummary(settings)}"
        val line3 = "免打扰：${settings.quiet.describe()}"
        val line4 = "朗读内容：${contentSummary(settings)}"
        val line5 = "打断策略：${settings.interruptPolicy.label} · " +
            (if (settings.autoResume) "自动续读" else "不自动续读")
        return listOf(line1, line2, line3, line4, line5)
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, so 1.24 becomes 1.2 倍 on any device
     * locale.
     */
    fun formatSpeed(speed: Float): String =
        "${String.format(Locale.ROOT, "%.1f", speed)} 倍"

    fun triggerSummary(settings: VoiceSettings): String {
        if (settings.triggers.isEmpty()) return "全部关闭"
        // Labels follow AnnounceTrigger declaration order, not the set's iteration order. The
        // three reminder kinds append the shared lead time, so 10 gives （提前 10 分钟）.
        val labels = AnnounceTrigger.entries.filter { it in settings.triggers }.map { trigger ->
            when (trigger) {
                AnnounceTrigger.BeforeClass,
                AnnounceTrigger.AssignmentDue,
                AnnounceTrigger.ExamReminder -> "${trigger.label}（提前 ${settings.leadMinutes} 分钟）"
                else -> trigger.label
            }
        }
        return labels.joinToString("、")
    }

    fun contentSummary(settings: VoiceSettings): String {
        val parts = buildList {
            // Course is always listed, so the result is never empty even when every read flag is
            // off.
            add("课程")
            if (settings.readLocations) add("地点")
            if (settings.readTeachers) add("老师")
            if (settings.readWeeks) add("周次")
            if (settings.readAssignments) add("作业")
            if (settings.readExams) add("考试")
        }
        return parts.joinToString("、")
    }

    fun quietStatus(settings: VoiceSettings, day: DayOfWeek, minuteOfDay: Int): String {
        return if (settings.quiet.isActive(day, minuteOfDay)) {
            "免打扰中，${formatMinute(settings.quiet.resumeMinute(day, minuteOfDay))} 恢复"
        } else {
            "可以播报"
        }
    }

    /** True when the day-end summary trigger is enabled. */
    fun daySummaryToday(settings: VoiceSettings, today: LocalDate = LocalDate.now()): Boolean {
        return settings.has(AnnounceTrigger.DayEndSummary)
    }
}
