/*
 * Defines five fixed VoiceSettings bundles, one per usage scenario, each fixing speed, volume,
 * pitch, timbre, triggers, lead minutes, quiet window and interrupt policy together; any argument
 * not passed takes whatever default VoiceSettings declares. Quiet windows are minutes since
 * midnight, made by copying a QuietWindow preset with new bounds. Bedtime's 1350 to 420 is 22:30
 * to 7:00, and exam week's 1410 to 390 is 23:30 to 6:30, so both span midnight with start greater
 * than end. Bedtime's daySummaryMinute of 22 * 60 + 20 = 1340 is 22:20, ten minutes before its
 * quiet start.
 */
package com.cyrovio.schedule.core.domain.voice

import kotlin.collections.listOf
import kotlin.collections.setOf

/**
 * 针对不同场景预设的播报策略：每个预设是一整套偏好（触发器/静默时段/打断/风格）。
 */
object VoicePresets {

    /** 课堂：课前、上课、下课提醒，播报舒缓。 */
    val classroom = VoiceSettings(
        speed = 1.0f,
        volume = 0.9f,
        pitch = 1.0f,
        timbre = VoiceTimbre.Calm,
        triggers = setOf(AnnounceTrigger.BeforeClass, AnnounceTrigger.ClassStart, AnnounceTrigger.AfterClass),
        leadMinutes = 10,
        quiet = QuietWindow.Disabled,
        interruptPolicy = InterruptPolicy.RespectCurrent,
        segmentPauseScale = 1.1f,
        readLocations = true,
        headphonesOnly = false,
        hapticOnSegment = true,
    )

    /** 通勤：每日简报、作业与课前提醒，语速偏快，可后台播放。 */
    val commute = VoiceSettings(
        speed = 1.35f,
        volume = 1.0f,
        pitch = 1.02f,
        timbre = VoiceTimbre.Bright,
        triggers = setOf(
            AnnounceTrigger.DailyBrief,
            AnnounceTrigger.AssignmentDue,
            AnnounceTrigger.BeforeClass,
        ),
        leadMinutes = 20,
        quiet = QuietWindow.Disabled,
        interruptPolicy = InterruptPolicy.RespectCurrent,
        segmentPauseScale = 0.8f,
        readLocations = false,
        autoResume = true,
    )

    /** 睡前：只读日终计划，低音量，22:30-7:00 全静默。 */
    val bedtime = VoiceSettings(
        speed = 0.9f,
        volume = 0.6f,
        pitch = 0.95f,
        timbre = VoiceTimbre.Warm,
        triggers = setOf(AnnounceTrigger.DayEndSummary),
        leadMinutes = 5,
        quiet = QuietWindow.Night.copy(startMinute = 1350, endMinute = 420),
        interruptPolicy = InterruptPolicy.Queue,
        segmentPauseScale = 1.3f,
        headphonesOnly = false,
        daySummaryMinute = 22 * 60 + 20,
        hapticOnSegment = false,
    )

    /** 考试周：每日简报、考试与作业提醒，夜间静默。 */
    val examWeek = VoiceSettings(
        speed = 1.15f,
        volume = 1.0f,
        pitch = 1.0f,
        timbre = VoiceTimbre.Natural,
        triggers = setOf(
            AnnounceTrigger.DailyBrief,
            AnnounceTrigger.ExamReminder,
            AnnounceTrigger.AssignmentDue,
        ),
        leadMinutes = 30,
        quiet = QuietWindow.Night.copy(startMinute = 1410, endMinute = 390, enabled = true),
        interruptPolicy = InterruptPolicy.RespectCurrent,
        segmentPauseScale = 1.0f,
        readLocations = false,
    )

    /** 专注：仅考试提醒，工作时段静默。 */
    val focus = VoiceSettings(
        speed = 1.0f,
        volume = 0.85f,
        pitch = 1.0f,
        timbre = VoiceTimbre.Calm,
        triggers = setOf(AnnounceTrigger.ExamReminder),
        leadMinutes = 15,
        quiet = QuietWindow.WorkHours,
        interruptPolicy = InterruptPolicy.Queue,
        segmentPauseScale = 0.9f,
        readLocations = false,
        headphonesOnly = false,
        autoResume = true,
    )

    /**
     * Holds the same instances as the properties above, paired with display labels in a fixed
     * order, so a new preset only appears here if it is also added to this list.
     */
    val all: List<Pair<String, VoiceSettings>> = listOf(
        "课堂" to classroom,
        "通勤" to commute,
        "睡前" to bedtime,
        "考试周" to examWeek,
        "专注" to focus,
    )
}
