/*
 * Builds time-slot schemes either from "start-end|alias" rows or from existing TimeSlot lists,
 * giving the ids summer and winter MM-DD season bounds, and holds the built-in school profiles
 * made with them. merge overlays user profiles onto the built-ins by id. search filters a profile
 * list so that every query token must pass matches. summaryOf renders one line per profile from
 * its section count, week start, term weeks and the time ranges of both schemes.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.model.TimeSlot

/** "8:00-9:35|别名" → TimeSlot；时间按 shiftMinutes 整体平移，summer/winter 带季节起止。 */
fun scheme(
    id: String,
    label: String,
    rows: List<String>,
    shiftMinutes: Int = 0,
): TimeSlotScheme {
    // Slot numbers are 1-based in row order; an empty or absent alias becomes null, so
    // "08:00-08:45|" and "08:00-08:45" give the same slot.
    val slots = rows.mapIndexed { i, raw ->
        val parts = raw.split("|")
        val times = parts[0]
        val alias = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
        // Each row must contain a dash; the first one splits start from end.
        val dash = times.indexOf('-')
        TimeSlot(
            i + 1,
            shiftClock(times.substring(0, dash), shiftMinutes),
            shiftClock(times.substring(dash + 1), shiftMinutes),
            alias,
        )
    }
    // Unlike schemeFromSlots, these season bounds are fixed and cannot be overridden.
    val (ss, se) = when (id) {
        "summer" -> "05-01" to "09-30" // 夏季：5月1日-9月30日
        "winter" -> "10-01" to "04-30" // 冬季：10月1日-4月30日
        else -> null to null // 其他方案不分季节
    }
    return TimeSlotScheme(id, label, slots, ss, se)
}

/**
 * 与 [scheme] 相同的季节标注，但来源是 [TimeSlot] 列表。
 * summer 默认 5月1日-9月30日，winter 默认 10月1日-4月30日，
 * 两者均可用 [seasonStart]/[seasonEnd]（MM-DD 格式）覆盖；其他 id 不带季节。
 */
fun schemeFromSlots(
    id: String,
    label: String,
    slots: List<TimeSlot>,
    seasonStart: String? = null,
    seasonEnd: String? = null,
): TimeSlotScheme = when (id) {
    "summer" -> TimeSlotScheme(id, label, slots, seasonStart ?: "05-01", seasonEnd ?: "09-30")
    "winter" -> TimeSlotScheme(id, label, slots, seasonStart ?: "10-01", seasonEnd ?: "04-30")
    else -> TimeSlotScheme(id, label, slots, null, null)
}

/** 将时刻平移若干分钟；无法解析或无需平移时原样返回。 */
private fun shiftClock(text: String, minutes: Int): String {
    val total = clockToMinutes(text)
    // A negative parse result is treated as unparseable and the text is kept. The generic-12
    // winter scheme passes -30, so each of its times moves half an hour earlier.
    return if (total < 0 || minutes == 0) text else minutesToClock(total + minutes)
}

/** 内置学校作息模板，以及模板列表的合并、搜索与摘要。 */
object SchoolCatalog {

    /**
     * Twelve 45-minute periods: four in the morning, four in the afternoon and four in the
     * evening; the Sunday-start profile takes the first ten.
     */
    private val GENERIC_12 = listOf(
        "08:00-08:45", "08:55-09:40", "10:00-10:45", "10:55-11:40",
        "14:00-14:45", "14:55-15:40", "16:00-16:45", "16:55-17:40",
        "19:00-19:45", "19:55-20:40", "20:50-21:35", "21:45-22:30",
    )

    /** 内置模板；安工大的两套作息即应用默认作息。 */
    val builtins: List<SchoolProfile> = listOf(
        SchoolProfile(
            id = "ahut", name = "安徽工业大学", aliases = listOf("安工大", "AHUT", "ahgydx"), region = "马鞍山",
            summer = schemeFromSlots("summer", "夏季作息", com.cyrovio.schedule.core.model.SUMMER_TIME_SLOTS),
            winter = schemeFromSlots("winter", "冬季作息", com.cyrovio.schedule.core.model.WINTER_TIME_SLOTS),
            termWeeks = 20, holidayPolicy = HolidayPolicy.MANUAL, builtin = true,
        ),
        SchoolProfile(
            id = "generic-12", name = "通用 12 节", aliases = listOf("tongyong"),
            summer = scheme("summer", "夏季作息", GENERIC_12),
            winter = scheme("winter", "冬季作息", GENERIC_12, shiftMinutes = -30),
            termWeeks = 18, builtin = true, note = "上午 4 节、下午 4 节、晚上 4 节；冬季整体提前半小时。",
        ),
        SchoolProfile(
            id = "generic-sunday", name = "通用 10 节（周日起）", aliases = listOf("zhouri"),
            weekStart = WeekStart.SUNDAY,
            summer = scheme("summer", "夏季作息", GENERIC_12.take(10)),
            winter = scheme("winter", "冬季作息", GENERIC_12.take(10)),
            termWeeks = 20, builtin = true,
        ),
    )

    /** 内置 + 自定义；自定义与内置同 id 时自定义优先。 */
    fun merge(custom: List<SchoolProfile>): List<SchoolProfile> {
        // Built-ins whose id appears in custom are dropped and the custom list is appended after
        // the rest, so remaining built-ins come first; duplicate ids within custom are all kept.
        val customIds = custom.map { it.id }.toSet()
        return builtins.filter { it.id !in customIds } + custom
    }

    /**
     * 按空白分词，每个词都要命中：「12节」「11 节」按节数，「周一起」「周日起」按一周起点，其余按名称 / 别名 / 地区 / id 子串（不分大小写）。
     */
    fun search(query: String, profiles: List<SchoolProfile>): List<SchoolProfile> {
        // A number followed by spaces and 节 is joined first ("11 节" → "11节"), so the whitespace
        // split keeps it as one count token.
        val tokens = query.trim().replace(Regex("""(\d+)\s+节"""), "$1节").split(Regex("""\s+""")).filter { it.isNotEmpty() }
        // A blank query returns the given list unchanged.
        if (tokens.isEmpty()) return profiles
        // Tokens combine with AND, so a profile passes only if every token matches.
        return profiles.filter { p -> tokens.all { matches(p, it) } }
    }

    private fun matches(p: SchoolProfile, token: String): Boolean {
        // A count token decides by sectionCount alone and never falls through to text search.
        Regex("""^(\d+)节$""").find(token)?.let { return p.sectionCount == it.groupValues[1].toInt() }
        // A token equal to a WeekStart shortLabel compares weekStart exactly.
        WeekStart.entries.firstOrNull { it.shortLabel == token }?.let { return p.weekStart == it }
        // Any other token is a case-insensitive substring test against p.searchText().
        return p.searchText().contains(token, ignoreCase = true)
    }

    /** 如「11 节 · 周一起 · 20 周 · 夏 08:00-21:30 / 冬 08:00-21:00」。 */
    fun summaryOf(profile: SchoolProfile): String =
        "${profile.sectionCount} 节 · ${profile.weekStart.shortLabel} · ${profile.termWeeks} 周 · " +
            "夏 ${profile.summer.timeRangeText()} / 冬 ${profile.winter.timeRangeText()}"
}
