/*
 * Checks a VoiceSettings snapshot against fixed ranges and field combinations, and reports each
 * problem as a VoiceSettingsIssue with a code, field, severity, Chinese message and suggestion.
 * validate runs fifteen independent checks, so one field can yield several issues, and then orders
 * them by severity. normalize repairs numeric ranges instead of reporting them, but leaves
 * language, trigger and quiet-day problems in place. hasBlocking reruns validate and reports
 * whether any issue is marked blocking.
 */
package com.cyrovio.schedule.core.domain.voice

/** Validates a VoiceSettings snapshot and returns issues with friendly advice. */
object VoiceSettingsValidator {

    /**
     * Matched exactly and case-sensitively, so a tag such as zh-cn or zh still draws the language
     * warning.
     */
    private val supportedLanguages = setOf("zh-CN", "zh-TW", "en-US", "en-GB")

    fun validate(settings: VoiceSettings): List<VoiceSettingsIssue> {
        // Issues are appended in check order, and the final stable sort by severity ordinal keeps
        // that order among issues of equal severity.
        val issues = mutableListOf<VoiceSettingsIssue>()

        // 1. Speed range.
        if (settings.speed !in 0.5f..2.0f || settings.speed.isNaN()) {
            issues += VoiceSettingsIssue(
                code = "speed-range",
                field = "speed",
                severity = VoiceIssueSeverity.Error,
                message = "语速必须在 0.5–2.0 倍之间",
                suggestion = "把语速改回 0.5–2.0"
            )
        }

        // 2. Pitch range.
        if (settings.pitch !in 0.5f..2.0f || settings.pitch.isNaN()) {
            issues += VoiceSettingsIssue(
                code = "pitch-range",
                field = "pitch",
                severity = VoiceIssueSeverity.Error,
                message = "音调必须在 0.5–2.0 之间",
                suggestion = "把音调改回 0.5–2.0"
            )
        }

        // 3. Volume range.
        if (settings.volume !in 0f..1f || settings.volume.isNaN()) {
            issues += VoiceSettingsIssue(
                code = "volume-range",
                field = "volume",
                severity = VoiceIssueSeverity.Error,
                message = "音量必须在 0–1 之间",
                suggestion = "把音量改回 0–1"
            )
        }

        // 4. Lead minutes range.
        if (settings.leadMinutes !in 0..60) {
            // The range is inclusive, so 0 and 60 are accepted, while 61 or -1 raise an Error.
            issues += VoiceSettingsIssue(
                code = "lead-range",
                field = "leadMinutes",
                severity = VoiceIssueSeverity.Error,
                message = "提前量必须在 0–60 分钟之间",
                suggestion = "常用值是 10 或 30 分钟"
            )
        }

        // 5. Repeat count.
        if (settings.repeatCount !in 0..3) {
            issues += VoiceSettingsIssue(
                code = "repeat-range",
                field = "repeatCount",
                severity = VoiceIssueSeverity.Error,
                message = "重复次数必须在 0–3 之间",
                suggestion = "一般设为 0 或 1"
            )
        }

        // 6. Pause scale.
        if (settings.segmentPauseScale !in 0.5f..2.0f) {
            // A NaN scale is also caught here, because NaN lies in no range.
            issues += VoiceSettingsIssue(
                code = "pause-range",
                field = "segmentPauseScale",
                severity = VoiceIssueSeverity.Error,
                message = "段落停顿倍率必须在 0.5–2.0 之间",
                suggestion = "把停顿倍率改回 0.5–2.0"
            )
        }

        // 7. Language.
        if (settings.language !in supportedLanguages) {
            // This is only a Warning. normalize keeps an unsupported language as it is and
            // replaces only a blank one.
            issues += VoiceSettingsIssue(
                code = "language",
                field = "language",
                severity = VoiceIssueSeverity.Warning,
                message = "语言「${settings.language}」未验证",
                suggestion = "推荐 zh-CN 或 en-US"
            )
        }

        // 8. No triggers.
        if (settings.triggers.isEmpty()) {
            issues += VoiceSettingsIssue(
                code = "no-trigger",
                field = "triggers",
                severity = VoiceIssueSeverity.Warning,
                message = "所有自动播报时机都关掉了",
                suggestion = "至少保留「每日简报」"
            )
        }

        // 9. Quiet hours enabled but no days selected.
        if (settings.quiet.enabled && settings.quiet.days.isEmpty()) {
            // Both quiet checks apply only while quiet hours are enabled, so disabled settings
            // with empty days pass without an issue.
            issues += VoiceSettingsIssue(
                code = "quiet-days",
                field = "quiet.days",
                severity = VoiceIssueSeverity.Warning,
                message = "免打扰已开启但没有选择任何日期",
                suggestion = "选择至少一天，或关闭免打扰"
            )
        }

        // 10. Quiet start == end (all-day DND) — just flag info.
        if (settings.quiet.enabled && settings.quiet.startMinute == settings.quiet.endMinute) {
            // This is reported as Info only, and normalize leaves equal start and end minutes
            // unchanged.
            issues += VoiceSettingsIssue(
                code = "quiet-24h",
                field = "quiet",
                severity = VoiceIssueSeverity.Info,
                message = "开始与结束时间相同，将整天免打扰",
                suggestion = "把结束时间改到次日早晨"
            )
        }

        // 11. Speed too slow for comfortable listening.
        if (settings.speed < 0.7f) {
            // This overlaps the range check. Speed 0.3 produces both speed-range and speed-slow,
            // while 0.5 passes the range check yet still gets speed-slow.
            issues += VoiceSettingsIssue(
                code = "speed-slow",
                field = "speed",
                severity = VoiceIssueSeverity.Warning,
                message = "低于 0.7 倍会明显拖慢长课表",
                suggestion = "通勤场景建议 1.2–1.5 倍"
            )
        }

        // 12. Speed too fast for clarity.
        if (settings.speed > 1.8f) {
            // Likewise, 1.9 is valid but warned, and 2.5 produces both speed-range and speed-fast.
            issues += VoiceSettingsIssue(
                code = "speed-fast",
                field = "speed",
                severity = VoiceIssueSeverity.Warning,
                message = "高于 1.8 倍时地点与座位号容易听漏",
                suggestion = "需要快速浏览时再临时加速"
            )
        }

        // 13. Headphones-only enabled but volume too low to hear.
        if (settings.headphonesOnly && settings.volume < 0.2f) {
            // The test is strictly below 0.2, so a volume of exactly 0.2 in headphones-only mode
            // raises nothing.
            issues += VoiceSettingsIssue(
                code = "volume-headphones",
                field = "volume",
                severity = VoiceIssueSeverity.Warning,
                message = "仅耳机模式 + 低音量，可能完全听不到",
                suggestion = "把音量调到 0.3 以上"
            )
        }

        // 14. No engine chosen: the system default is used.
        if (settings.ttsEngine.isBlank()) {
            // isBlank treats an empty engine name and a whitespace-only one alike.
            issues += VoiceSettingsIssue(
                code = "engine-default",
                field = "ttsEngine",
                severity = VoiceIssueSeverity.Info,
                message = "使用系统默认语音引擎",
                suggestion = "可在系统设置里安装离线中文语音包"
            )
        }

        // 15. SSML disabled.
        if (!settings.useSsml) {
            issues += VoiceSettingsIssue(
                code = "ssml-off",
                field = "useSsml",
                severity = VoiceIssueSeverity.Info,
                message = "已关闭 SSML，多音字只保留原文",
                suggestion = "需要精确读法时打开 SSML"
            )
        }

        // Sort by severity.
        return issues.sortedBy { it.severity.ordinal }
    }

    /** Returns a copy with numeric fields clamped or wrapped into valid ranges. */
    fun normalize(settings: VoiceSettings): VoiceSettings {
        // Clamps rather than rejects, so speed 3.5 becomes 2.0. NaN or infinite floats fall back
        // to the given default, so positive infinity yields 1.0, not 2.0. Minute fields wrap
        // around the day instead of clamping.
        return settings.copy(
            speed = settings.speed.safeClamp(0.5f, 2.0f, default = 1.0f),
            pitch = settings.pitch.safeClamp(0.5f, 2.0f, default = 1.0f),
            volume = settings.volume.safeClamp(0f, 1f, default = 0.8f),
            language = if (settings.language.isBlank()) "zh-CN" else settings.language,
            triggers = settings.triggers.toSet(),
            leadMinutes = settings.leadMinutes.coerceIn(0, 60),
            repeatCount = settings.repeatCount.coerceIn(0, 3),
            segmentPauseScale = settings.segmentPauseScale.safeClamp(0.5f, 2.0f, default = 1.0f),
            daySummaryMinute = settings.daySummaryMinute.floorMod(24 * 60),
            quiet = settings.quiet.copy(
                startMinute = settings.quiet.startMinute.floorMod(24 * 60),
                endMinute = settings.quiet.endMinute.floorMod(24 * 60),
                days = settings.quiet.days.toSet()
            )
        )
    }

    /**
     * NaN and infinity are checked first because coerceIn would pass NaN through unchanged and pin
     * an infinity to a bound.
     */
    private fun Float.safeClamp(min: Float, max: Float, default: Float): Float {
        if (isNaN() || isInfinite()) return default
        return coerceIn(min, max)
    }

    private fun Int.floorMod(mod: Int): Int {
        // Wraps into 0 until mod even for negatives, where % alone keeps the sign. For -30, -30 %
        // 1440 is -30, and adding 1440 then taking % 1440 gives 1410 (23:30). 1500 gives 60.
        return ((this % mod) + mod) % mod
    }

    /** True when there is at least one blocking issue. */
    fun hasBlocking(settings: VoiceSettings): Boolean {
        // Builds the full issue list, messages and sort included, on every call.
        return validate(settings).any { it.blocking }
    }
}
