/*
 * Tracks each hint kind's show count, last show time and closed flag as immutable snapshots.
 * Callers ask shouldShow or filter, then call recordShown or dismiss and keep the returned copy.
 * encode and decode move the records to and from one persisted string.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 多窗口首次使用提示的展示编排（最多 2 次、冷却 24h）。
 *
 * **纯、不可变、时间注入、无 IO** —— 真相全部来自入参，
 * 可穷举单测。持久化在调用方，读出 [encode] 串传入 [decode]。
 *
 * 规则（按 [WindowHintKind] 独立计数）：
 *  - 已关闭 → 永不再展示；
 *  - 已展示满 [MaxShows] 次 → 永不再展示；
 *  - 首次（无记录或从未展示）→ 立即展示；
 *  - 否则需距上次展示 ≥ [CooldownMillis] 才再展示。
 */
data class MultiWindowOnboarding(
    val records: Map<WindowHintKind, HintRecord> = emptyMap(),
) {

    /** 该提示此刻是否应展示。 */
    fun shouldShow(kind: WindowHintKind, nowMillis: Long): Boolean {
        // A kind with no record has never been shown, so it shows at once.
        val record = records[kind] ?: return true
        if (record.dismissed) return false
        if (record.shownCount >= MaxShows) return false
        // A zero count means there is no earlier showing to cool down from, as with a decoded
        // entry whose count was unreadable.
        if (record.shownCount == 0) return true
        // Example: if the hint was shown at t, then at t + 23h the difference is under 86,400,000
        // ms and the hint stays hidden, and at t + 24h it shows; a clock that moves backwards also
        // keeps it hidden.
        return nowMillis - record.lastShownAtMillis >= CooldownMillis
    }

    /** 记一次展示。 */
    fun recordShown(kind: WindowHintKind, nowMillis: Long): MultiWindowOnboarding {
        val record = records[kind] ?: HintRecord()
        // The new pair replaces any earlier entry for kind; the count is not capped here, since
        // shouldShow enforces MaxShows.
        return copy(records = records + (kind to record.copy(shownCount = record.shownCount + 1, lastShownAtMillis = nowMillis)))
    }

    /** 标记为已关闭。 */
    fun dismiss(kind: WindowHintKind, nowMillis: Long): MultiWindowOnboarding {
        val record = records[kind] ?: HintRecord()
        // Keeps the existing count; the dismissed flag alone blocks every later showing.
        return copy(records = records + (kind to record.copy(dismissed = true, lastShownAtMillis = nowMillis)))
    }

    /** 重置全部提示。 */
    fun reset(): MultiWindowOnboarding = MultiWindowOnboarding()

    /** 从候选里过滤出此刻应展示的（保持原顺序）。 */
    fun filter(hints: List<WindowHint>, nowMillis: Long): List<WindowHint> =
        hints.filter { shouldShow(it.kind, nowMillis) }

    /** 编码为单个持久化字符串。 */
    fun encode(): String = records.entries
        .filter { it.value.shownCount > 0 || it.value.dismissed }
        .joinToString(";") { (kind, r) ->
            buildString {
                // Each entry reads name=count@millis, with a trailing ! when closed, for example
                // X=1@5000!.
                append(kind.name)
                append('=')
                append(r.shownCount)
                append('@')
                append(r.lastShownAtMillis)
                if (r.dismissed) append('!')
            }
        }

    companion object {
        /** 最多展示次数。 */
        const val MaxShows: Int = 2

        /** 两次展示之间的冷却时间：24 小时。 */
        const val CooldownMillis: Long = 24L * 60L * 60L * 1000L

        val Empty: MultiWindowOnboarding = MultiWindowOnboarding()

        /** 从 [encode] 串还原；未知枚举或空段被忽略，数字无效时记为 0（给空串即空记录）。 */
        fun decode(raw: String?): MultiWindowOnboarding {
            if (raw.isNullOrBlank()) return Empty
            val records = LinkedHashMap<WindowHintKind, HintRecord>()
            raw.split(';').forEach { entry ->
                if (entry.isBlank()) return@forEach
                val kindName = entry.substringBefore('=', "")
                // Unknown kind names skip only their own entry, so the rest still decodes.
                val kind = runCatching { WindowHintKind.valueOf(kindName) }.getOrNull() ?: return@forEach
                val rest = entry.substringAfter('=', "")
                val dismissed = rest.endsWith("!")
                val cleaned = rest.removeSuffix("!")
                // The count is clamped to 0..99.
                val shownCount = cleaned.substringBefore('@').toIntOrNull()?.coerceIn(0, 99) ?: 0
                val lastShown = cleaned.substringAfter('@', "0").toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                records[kind] = HintRecord(shownCount, lastShown, dismissed)
            }
            return MultiWindowOnboarding(records)
        }
    }
}
