/*
 * Keeps an immutable, per-id throttle for rotation suggestions. shouldShow reads a record, while
 * recordShown and dismiss return a new tracker with one record replaced. encode and decode
 * round-trip the map through a compact string. No method mutates the receiver, so callers must
 * keep the returned copy.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * AdaptiveLayoutGuardian · 旋转提示状态
 *
 * 只做一件事：记住每条旋转建议展示过几次、是否已被用户关闭。
 *
 * 节流规则：
 * - 每条 [RotationSuggestion] 最多出现 [MaxShows] 次。
 * - 用户关闭即 dismissed=true，本 suggestion 不再出现。
 * - 两次展示之间至少间隔 [CooldownMillis]。
 */
data class RotationNudgeTracker(
    val records: Map<String, NudgeRecord> = emptyMap(),
) {
    companion object {
        /** 一条建议最多显示几次。 */
        const val MaxShows = 2

        /** 7 天冷却期。 */
        const val CooldownMillis: Long = 7L * 24 * 60 * 60 * 1000

        /** 持久化格式：`id=shownCount@lastMillis`，dismissed 时末尾加 `!`，以 `;` 分隔。 */
        fun decode(raw: String?): RotationNudgeTracker {
            if (raw.isNullOrBlank()) return Empty
            val map = mutableMapOf<String, NudgeRecord>()
            raw.split(';').forEach { entry ->
                if (entry.isBlank()) return@forEach
                // An entry without '=' yields an empty id and is skipped. Ids are capped at 80
                // characters.
                val id = entry.substringBefore('=', missingDelimiterValue = "").take(80)
                if (id.isEmpty()) return@forEach
                val remainder = entry.substringAfter('=', missingDelimiterValue = "")
                val dismissed = remainder.endsWith("!")
                val numbers = remainder.removeSuffix("!")
                // A malformed count falls back to 0, and counts are clamped to 0..99; for example,
                // "a=5@100" decodes to shown 5, last 100.
                val shown = numbers.substringBefore('@').toIntOrNull()?.coerceIn(0, 99) ?: 0
                // A missing '@' gives lastShownAt 0, so a shown record passes the cooldown for any
                // nowMillis of at least one week.
                val last = numbers.substringAfter('@', missingDelimiterValue = "0")
                    .toLongOrNull()?.coerceAtLeast(0) ?: 0L
                // If an id repeats, the last entry wins.
                map[id] = NudgeRecord(shownCount = shown, lastShownAtMillis = last, dismissed = dismissed)
            }
            return RotationNudgeTracker(map)
        }

        val Empty: RotationNudgeTracker = RotationNudgeTracker()
    }

    /**
     * 是否还应该展示这个 suggestion。
     *
     * - [nowMillis]：当前时间戳；默认 1 周才能再出现一次。
     */
    fun shouldShow(suggestion: RotationSuggestion, nowMillis: Long): Boolean {
        val r = records[suggestion.id] ?: return true
        if (r.dismissed) return false
        if (r.shownCount >= MaxShows) return false
        // The first showing skips the cooldown. With shownCount 1 at time t, the next showing is
        // allowed from t + 604,800,000 ms; after that, MaxShows blocks it.
        if (r.shownCount == 0) return true
        return nowMillis - r.lastShownAtMillis >= CooldownMillis
    }

    /** 记录一次“已展示”。 */
    fun recordShown(suggestion: RotationSuggestion, nowMillis: Long): RotationNudgeTracker {
        // The count is not capped here, while decode clamps it to 99.
        val existing = records[suggestion.id] ?: NudgeRecord()
        return copy(
            records = records + (suggestion.id to existing.copy(
                shownCount = existing.shownCount + 1,
                lastShownAtMillis = nowMillis,
            )),
        )
    }

    /** 用户主动点“不再提示”。 */
    fun dismiss(suggestion: RotationSuggestion, nowMillis: Long): RotationNudgeTracker {
        val existing = records[suggestion.id] ?: NudgeRecord()
        return copy(
            records = records + (suggestion.id to existing.copy(
                dismissed = true,
                lastShownAtMillis = nowMillis,
            )),
        )
    }

    /** 清空所有记录。 */
    fun reset(): RotationNudgeTracker = RotationNudgeTracker()

    /** 剩余可展示次数（MaxShows 减去已展示次数，最少为 0）。 */
    fun remaining(suggestion: RotationSuggestion): Int {
        // For example, one recorded showing leaves 1, and counts above MaxShows still give 0.
        val r = records[suggestion.id] ?: return MaxShows
        return (MaxShows - r.shownCount).coerceAtLeast(0)
    }

    /** 编码成简短字符串，便于持久化。 */
    fun encode(): String = records.entries.joinToString(";") { (id, r) ->
        buildString {
            // ';' and '=' in ids become '_' so decode can split entries, which means such an id
            // reads back changed.
            append(id.replace(';', '_').replace('=', '_'))
            append('=')
            append(r.shownCount)
            append('@')
            append(r.lastShownAtMillis)
            if (r.dismissed) append('!')
        }
    }
}
