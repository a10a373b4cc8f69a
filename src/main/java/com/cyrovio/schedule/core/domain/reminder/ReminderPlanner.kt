/*
 * Expands reminder rules into concrete future notifications inside a time window, merges those
 * that share a minute and a target route, and orders the result. plan converts a day count into a
 * window end and delegates to planWindow. planWindow scans each enabled rule's recurrence dates,
 * applies the offsets, and filters by window, quiet hours and ledger. It then groups the survivors
 * by minute and targetRoute and merges each group. The ledger is only read here, so repeats are
 * suppressed on later runs only if the caller records the returned keys, for example with
 * markAllAlerts.
 */
package com.cyrovio.schedule.core.domain.reminder

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * 提醒规划器:把 [ReminderRule] 集合展开为短窗口内的具体待触发 [PlannedAlert]。
 *
 * - **滚动窗口(默认 7 天)**:只展开窗口内的触发点。
 * - **展开结果只保留未来**:触发时刻早于现在的一律丢弃。
 * - **合并**([PlannedAlert]):同一分钟 + 同一目标的多条规则合为一条通知。
 * - **静音**:落在免打扰时段内的 [QuietPolicy.RESPECT] 规则丢弃。
 * - **去重**:命中 [ReminderLedger] 即跳过。
 *
 * 无 IO:同入参恒同出参。
 */
object ReminderPlanner {

    /** 默认规划窗口:7 天。 */
    const val DEFAULT_WINDOW_DAYS = 7L

    /** 默认单次规划上限。 */
    const val DEFAULT_PLAN_CAP = 64

    /** 偏移绝对值上限(43200 分钟 = 30 天);越界条目丢弃而非夹紧。 */
    const val MAX_OFFSET_MINUTES = 43_200

    private const val MILLIS_PER_MINUTE = 60_000L
    private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L

    /**
     * 在窗口 `[nowMillis, nowMillis + windowDays 天]` 内展开 [rules]。
     *
     * @param windowDays 窗口宽度(天);≤ 0 → 空列表;超 3650 天按上限夹紧。
     * @param zone 自然日映射时区(默认系统区)。
     * @param quietHours 免打扰判定;[QuietHours.disabled] 即不静音。
     * @param ledger 已处理键集合,命中即跳过(幂等去重)。
     * @param maxAlerts 返回条数上限(按触发时刻升序截取)。
     */
    fun plan(
        rules: Collection<ReminderRule>,
        nowMillis: Long,
        quietHours: QuietHours = QuietHours.disabled(),
        ledger: ReminderLedger = ReminderLedger(),
        zone: ZoneId = ZoneId.systemDefault(),
        windowDays: Long = DEFAULT_WINDOW_DAYS,
        maxAlerts: Int = DEFAULT_PLAN_CAP,
    ): List<PlannedAlert> {
        // Negative widths count as zero, and large ones are capped: 10_000 becomes 3650, giving a
        // window end of now plus 3650 × 86_400_000 ms.
        val days = windowDays.coerceIn(0L, 3_650L)
        if (days == 0L) return emptyList()
        return planWindow(
            rules = rules,
            nowMillis = nowMillis,
            windowEndMillis = nowMillis + days * MILLIS_PER_DAY,
            quietHours = quietHours,
            ledger = ledger,
            zone = zone,
            maxAlerts = maxAlerts,
        )
    }

    /**
     * 展开规则覆盖 `[nowMillis, windowEndMillis]` 内的待触发项。
     */
    fun planWindow(
        rules: Collection<ReminderRule>,
        nowMillis: Long,
        windowEndMillis: Long,
        quietHours: QuietHours = QuietHours.disabled(),
        ledger: ReminderLedger = ReminderLedger(),
        zone: ZoneId = ZoneId.systemDefault(),
        maxAlerts: Int = DEFAULT_PLAN_CAP,
    ): List<PlannedAlert> {
        // A window end equal to now is still accepted and keeps only alerts firing exactly at now.
        if (rules.isEmpty() || windowEndMillis < nowMillis || maxAlerts <= 0) return emptyList()

        // seen spans all rules in this call, so two rules or offsets producing the same dedupe key
        // keep only the first one in iteration order.
        val seen = HashSet<String>()
        val candidates = buildList {
            rules.forEach { rule ->
                if (!rule.enabled) return@forEach
                // Out-of-range offsets are dropped, and repeats are removed so that each offset
                // fires once per occurrence.
                val offsets = rule.offsetsMinutes
                    .filter { it in -MAX_OFFSET_MINUTES..MAX_OFFSET_MINUTES }
                    .distinct()
                if (offsets.isEmpty()) return@forEach
                val maxOffset = offsets.max()
                val minOffset = offsets.min()
                // 扫描日期按最大/最小偏移向外扩,再前后各多扫一个自然日兜住时区/DST 平移;
                // 是否落在窗口内由逐触发点判定。
                val startDate = toLocalDate(nowMillis - maxOffset * MILLIS_PER_MINUTE, zone).minusDays(1)
                val endDate = toLocalDate(windowEndMillis - minOffset * MILLIS_PER_MINUTE, zone).plusDays(1)
                // atZone resolves the local time in the zone; in a DST gap java.time shifts it
                // forward, and in an overlap it takes the earlier offset.
                rule.recurrence.occurrencesBetween(startDate, endDate).forEach { date ->
                    val occurrenceMillis = LocalTime.of(
                        rule.minuteOfDay / 60,
                        rule.minuteOfDay % 60,
                    ).atDate(date).atZone(zone).toInstant().toEpochMilli()
                    offsets.forEach { offset ->
                        val fireAt = occurrenceMillis + offset * MILLIS_PER_MINUTE
                        // 仅保留未来
                        if (fireAt < nowMillis) return@forEach
                        // 窗口外不展开
                        if (fireAt > windowEndMillis) return@forEach
                        // Quiet hours drop only rules whose policy is RESPECT; any other policy
                        // keeps the alert.
                        if (quietHours.isQuiet(fireAt) && rule.quietPolicy == QuietPolicy.RESPECT) return@forEach
                        // 已入账或同 key 已入集的触发点跳过
                        val key = rule.dedupeKey(fireAt)
                        // Because of &&, seen records a key only when the ledger lacks it, and add
                        // returns false for a key already taken in this call.
                        if (key !in ledger && seen.add(key)) {
                            add(Candidate(rule, fireAt, key))
                        }
                    }
                }
            }
        }
        if (candidates.isEmpty()) return emptyList()

        // 合并:同一分钟桶 + 同一 targetRoute → 一条通知。
        val groups = LinkedHashMap<Pair<Long, String>, MutableList<Candidate>>()
        for (candidate in candidates) {
            // floorDiv rounds toward negative infinity, so 60_000 and 119_999 ms both fall in
            // bucket 1, while −1 ms falls in bucket −1 rather than 0.
            val bucket = Math.floorDiv(candidate.fireAt, MILLIS_PER_MINUTE) to candidate.rule.targetRoute
            groups.getOrPut(bucket) { ArrayList() }.add(candidate)
        }
        // 合并后的聚合 key 同样要查账本
        val alerts = groups.map { (bucket, members) -> merge(bucket.first, members) }
            .filter { it.dedupeKey !in ledger }
            .sortedWith(compareBy({ it.triggerAtMillis }, { it.targetRoute }, { it.dedupeKey }))

        // Sorting comes before take, so the earliest alerts survive the cap.
        return alerts.take(maxAlerts)
    }

    /**
     * One rule firing at one instant with its per-rule key, before grouping.
     */
    private data class Candidate(val rule: ReminderRule, val fireAt: Long, val key: String)

    /** 同刻同目标合并:单条保留原 key;多条用按规则 id 排序的稳定聚合 key。 */
    private fun merge(bucket: Long, group: List<Candidate>): PlannedAlert {
        val first = group.first()
        val key = if (group.size == 1) {
            first.key
        } else {
            // Example: rule ids b and a in bucket 1000 on route r give "coalesce@60000000@r@a+b",
            // and the sort keeps this key independent of rule order.
            val ids = group.map { it.rule.id }.distinct().sorted().joinToString("+")
            "coalesce@${bucket * MILLIS_PER_MINUTE}@${first.rule.targetRoute}@$ids"
        }
        val title = group.map { it.rule.title }.distinct().joinToString(" · ") // 中点两侧加空格分隔
        /**
         * Blank bodies are skipped and repeated bodies appear once; the result is empty if every
         * body is blank.
         */
        val body = group.map { it.rule.body }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("\n")
        /**
         * The trigger time is the earliest member's fireAt, and sound or vibration is on if any
         * member asks for it.
         */
        return PlannedAlert(
            triggerAtMillis = group.minOf { it.fireAt },
            dedupeKey = key,
            title = title,
            body = body,
            // 分组已按 targetRoute 分桶,同组目标一致,取首条即可
            targetRoute = first.rule.targetRoute,
            sound = group.any { it.rule.sound },
            vibration = group.any { it.rule.vibration },
        )
    }

    /**
     * Maps an instant to its calendar date in the zone, which is used only for the recurrence scan
     * bounds.
     */
    private fun toLocalDate(millis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
}
