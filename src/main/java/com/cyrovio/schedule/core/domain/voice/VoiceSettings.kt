/*
 * Holds the persisted voice-announcement settings as an immutable value, so every change,
 * including a trigger toggle, yields a new copy. Speed is clamped twice in effectiveRate, and
 * estimateDurationMs builds on that rate. toScriptOptions copies the reading flags, the pause
 * scale and the SSML choice onto a ScriptOptions base, leaving its other fields as they were.
 */
package com.cyrovio.schedule.core.domain.voice

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 播报设置（持久化）。
 * - [speed]：与系统 TTS 语速相乘，结果限制在 0.5~2.0
 * - [triggers]：哪些触发点启用
 * - [quiet]：安静时段
 */
data class VoiceSettings(
    val speed: Float = 1.0f,
    val pitch: Float = 1.0f,
    val volume: Float = 1.0f,
    val timbre: VoiceTimbre = VoiceTimbre.Natural,
    val language: String = "zh-CN",
    val triggers: Set<AnnounceTrigger> = setOf(
        AnnounceTrigger.DailyBrief,
        AnnounceTrigger.BeforeClass
    ),
    val leadMinutes: Int = 10,
    val quiet: QuietWindow = QuietWindow.Disabled,
    val autoResume: Boolean = true,
    val interruptPolicy: InterruptPolicy = InterruptPolicy.RespectCurrent,
    /** 额外重复播报次数。 */
    val repeatCount: Int = 0,
    /** 段间停顿系数。 */
    val segmentPauseScale: Float = 1f,
    // —— 合读选项 ——
    val readTeachers: Boolean = true,
    val readLocations: Boolean = true,
    val readWeeks: Boolean = false,
    val readAssignments: Boolean = true,
    val readExams: Boolean = true,
    /** 是否播报屏幕变化（默认关）。 */
    val announceScreenChanges: Boolean = false,
    /** 「原生震动」：每一段播报时触发一次系统震动（默认开）。 */
    val hapticOnSegment: Boolean = true,
    /** SSML 发音；关则整段 Plain。 */
    val useSsml: Boolean = true,
    /** 选定的系统 TTS 引擎包名。 */
    val ttsEngine: String = "",
    /** 当日总结触发分钟（默认 21:00=1260）。 */
    val daySummaryMinute: Int = 1260,
    /** 音频会话焦点：播报时压低其它应用声音（duck）。 */
    val duckAudio: Boolean = true,
    /** 仅在接入耳机时播报；默认关。 */
    val headphonesOnly: Boolean = false,
    /** 播报期间保持屏幕常亮；默认关。 */
    val keepScreenOn: Boolean = false
) {
    /** 是否至少启用了一个触发点。 */
    val hasTriggers: Boolean get() = triggers.isNotEmpty()

    /** 有效语速：speed × systemScale，两者均限制在 0.5~2.0。 */
    fun effectiveRate(systemScale: Float = 1.0f): Float =
        (speed * systemScale.coerceIn(0.5f, 2.0f)).coerceIn(0.5f, 2.0f)

    /**
     * 把设置应用到 [base]：发音模式由 [useSsml] 决定（开启即 SSML），
     * 地点/老师/周次/段间停顿系数直接映射。
     */
    fun toScriptOptions(base: ScriptOptions = ScriptOptions.Default): ScriptOptions = base.copy(
        includeLocations = readLocations,
        includeTeachers = readTeachers,
        includeWeeks = readWeeks,
        pauseScale = segmentPauseScale,
        pronunciationMode = if (useSsml) PronunciationMode.Ssml else PronunciationMode.Plain
    )

    /** 估算一段文本的播报时长（ms）：按有效语速折算，最少 120ms。 */
    fun estimateDurationMs(charCount: Int): Long {
        // A zero or negative count returns 0 at once, so empty text never gets the 120 ms floor.
        if (charCount <= 0) return 0L
        // With the default scale of 1.0 the rate is just speed clamped to 0.5–2.0, so cps stays
        // between 2.1 and 8.4.
        val cps = 4.2 * effectiveRate()      // 基准 ~4.2 字/秒 × 有效语速（rate 已含设置 speed）
        // Example: 42 characters at speed 1.0 gives 42 / 4.2 = 10 s, or 10000 ms; 1 character at
        // speed 2.0 gives about 119 ms, which the floor raises to 120.
        return ((charCount / cps) * 1000).toLong().coerceAtLeast(120L)
    }

    /** 便捷开关某触发点。 */
    fun toggleTrigger(trigger: AnnounceTrigger): VoiceSettings = copy(
        triggers = if (trigger in triggers) triggers - trigger else triggers + trigger
    )

    /**
     * toggleTrigger returns a copy and leaves this set unchanged, so has must be called on the
     * returned instance to see a toggle.
     */
    fun has(trigger: AnnounceTrigger): Boolean = trigger in triggers
}
