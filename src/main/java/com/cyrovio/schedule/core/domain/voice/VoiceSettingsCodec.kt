/*
 * Turns voice settings into a flat string of semicolon-separated key=value pairs tagged v=1, and
 * reads such a string back. encode writes every field in a fixed order: floats with two decimals,
 * booleans as 1 or 0, and enums and day sets by name. decode splits the string into a map and
 * fills each field from that map, falling back to a default for anything missing or unparsable. It
 * then passes the result through VoiceSettingsValidator, which supplies both the returned settings
 * and the list of issues.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.DayOfWeek
import java.util.Locale

/** 语音设置的稳定键值序列化（带格式版本号 v）。 */
object VoiceSettingsCodec {
    /**
     * Every key written here must match the key that decode reads; if a key is renamed on only one
     * side, that field silently reverts to its default on the next decode.
     */
    fun encode(settings: VoiceSettings): String = buildString {
        append("v=1;")
        // Floats lose precision beyond two decimals on a round trip; for example, 1.5f is written
        // as "1.50" and read back as 1.5.
        append("speed=").append(fmt(settings.speed)).append(';')
        append("pitch=").append(fmt(settings.pitch)).append(';')
        append("volume=").append(fmt(settings.volume)).append(';')
        append("timbre=").append(settings.timbre.name).append(';')
        append("lang=").append(settings.language).append(';')
        // An empty trigger set is written as "triggers=". On decode this splits into a single
        // empty name that matches nothing, so it comes back as an empty set rather than as the
        // defaults.
        append("triggers=").append(settings.triggers.joinToString(",") { it.name }).append(';')
        append("lead=").append(settings.leadMinutes).append(';')
        append("quiet=").append(if (settings.quiet.enabled) 1 else 0).append(';')
        append("qstart=").append(settings.quiet.startMinute).append(';')
        append("qend=").append(settings.quiet.endMinute).append(';')
        append("qdays=").append(settings.quiet.days.joinToString(",") { it.name }).append(';')
        append("qexam=").append(if (settings.quiet.allowExamReminders) 1 else 0).append(';')
        append("qurgent=").append(if (settings.quiet.allowUrgent) 1 else 0).append(';')
        append("autoResume=").append(if (settings.autoResume) 1 else 0).append(';')
        append("policy=").append(settings.interruptPolicy.name).append(';')
        append("repeat=").append(settings.repeatCount).append(';')
        append("pause=").append(fmt(settings.segmentPauseScale)).append(';')
        append("teachers=").append(if (settings.readTeachers) 1 else 0).append(';')
        append("locations=").append(if (settings.readLocations) 1 else 0).append(';')
        append("weeks=").append(if (settings.readWeeks) 1 else 0).append(';')
        append("assignments=").append(if (settings.readAssignments) 1 else 0).append(';')
        append("exams=").append(if (settings.readExams) 1 else 0).append(';')
        append("screen=").append(if (settings.announceScreenChanges) 1 else 0).append(';')
        append("haptic=").append(if (settings.hapticOnSegment) 1 else 0).append(';')
        append("ssml=").append(if (settings.useSsml) 1 else 0).append(';')
        // A ';' would end the token early, so both separators become spaces. decode trims values,
        // so leading or trailing spaces in the engine name are lost.
        append("engine=").append(settings.ttsEngine.replace(';', ' ').replace('=', ' ')).append(';')
        append("summary=").append(settings.daySummaryMinute).append(';')
        append("duck=").append(if (settings.duckAudio) 1 else 0).append(';')
        append("headphones=").append(if (settings.headphonesOnly) 1 else 0).append(';')
        // This last pair has no trailing ';'. decode does not need one because it splits on the
        // separator.
        append("keepOn=").append(if (settings.keepScreenOn) 1 else 0)
    }

    fun decode(raw: String): VoiceSettingsDecode {
        // A token with no '=' or with '=' in first position (an empty key) is dropped; for
        // example, "a=1;;b" yields only a. Splitting happens at the first '=', so a value may
        // itself contain '='. For duplicate keys, toMap keeps the last occurrence.
        val values = raw.split(';')
            .mapNotNull { token ->
                val index = token.indexOf('=')
                if (index <= 0) null else token.substring(0, index).trim() to token.substring(index + 1).trim()
            }
            .toMap()
        val issues = mutableListOf<VoiceSettingsIssue>()
        // A missing or different version only adds a warning, and parsing still uses the current
        // keys.
        if (values["v"] != "1") {
            issues += VoiceSettingsIssue(
                code = "codec-version",
                field = "v",
                severity = VoiceIssueSeverity.Warning,
                message = "设置版本不是 1，已按当前默认值兼容读取",
                suggestion = "重新保存一次即可升级格式",
            )
        }
        val defaults = VoiceSettings()
        // Numbers that fail to parse, such as "speed=fast", fall back to the VoiceSettings
        // defaults. Boolean flags instead use the literal default passed to toBooleanFlag; for
        // example, an absent "quiet" gives false.
        val parsed = defaults.copy(
            speed = values["speed"]?.toFloatOrNull() ?: defaults.speed,
            pitch = values["pitch"]?.toFloatOrNull() ?: defaults.pitch,
            volume = values["volume"]?.toFloatOrNull() ?: defaults.volume,
            timbre = values["timbre"]?.let { name -> VoiceTimbre.entries.firstOrNull { it.name == name } } ?: defaults.timbre,
            language = values["lang"] ?: defaults.language,
            triggers = values["triggers"]
                ?.split(',')
                ?.mapNotNull { name -> AnnounceTrigger.entries.firstOrNull { it.name == name } }
                ?.toSet()
                ?: defaults.triggers,
            leadMinutes = values["lead"]?.toIntOrNull() ?: defaults.leadMinutes,
            quiet = QuietWindow(
                enabled = values["quiet"].toBooleanFlag(),
                startMinute = values["qstart"]?.toIntOrNull() ?: defaults.quiet.startMinute,
                endMinute = values["qend"]?.toIntOrNull() ?: defaults.quiet.endMinute,
                days = values["qdays"]
                    ?.split(',')
                    ?.mapNotNull { name -> DayOfWeek.entries.firstOrNull { it.name == name } }
                    ?.toSet()
                    ?: defaults.quiet.days,
                allowExamReminders = values["qexam"].toBooleanFlag(true),
                allowUrgent = values["qurgent"].toBooleanFlag(true),
            ),
            autoResume = values["autoResume"].toBooleanFlag(true),
            interruptPolicy = values["policy"]?.let { name -> InterruptPolicy.entries.firstOrNull { it.name == name } } ?: defaults.interruptPolicy,
            repeatCount = values["repeat"]?.toIntOrNull() ?: defaults.repeatCount,
            segmentPauseScale = values["pause"]?.toFloatOrNull() ?: defaults.segmentPauseScale,
            readTeachers = values["teachers"].toBooleanFlag(true),
            readLocations = values["locations"].toBooleanFlag(true),
            readWeeks = values["weeks"].toBooleanFlag(false),
            readAssignments = values["assignments"].toBooleanFlag(true),
            readExams = values["exams"].toBooleanFlag(true),
            announceScreenChanges = values["screen"].toBooleanFlag(false),
            hapticOnSegment = values["haptic"].toBooleanFlag(true),
            useSsml = values["ssml"].toBooleanFlag(true),
            ttsEngine = values["engine"] ?: defaults.ttsEngine,
            daySummaryMinute = values["summary"]?.toIntOrNull() ?: defaults.daySummaryMinute,
            duckAudio = values["duck"].toBooleanFlag(true),
            headphonesOnly = values["headphones"].toBooleanFlag(false),
            keepScreenOn = values["keepOn"].toBooleanFlag(false),
        )
        // The normalized copy is what callers receive as settings.
        val normalized = VoiceSettingsValidator.normalize(parsed)
        // 校验的是规范化之前的解析结果，以便报告原始输入中的问题
        issues += VoiceSettingsValidator.validate(parsed)
        // distinctBy keeps the first issue for each code, so the version warning, added earlier,
        // survives any validator issue with the same code. Repeated codes from different fields
        // collapse into one issue.
        return VoiceSettingsDecode(normalized, issues.distinctBy { it.code })
    }

    /**
     * Matching is case-insensitive, so "TRUE" reads as true. Null or any other text, such as "2",
     * returns the default.
     */
    private fun String?.toBooleanFlag(default: Boolean = false): Boolean = when (this?.lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> default
    }

    /**
     * Locale.ROOT forces '.' as the decimal separator, so toFloatOrNull in decode can parse the
     * value whatever the device locale is.
     */
    private fun fmt(value: Float): String = String.format(Locale.ROOT, "%.2f", value)
}
