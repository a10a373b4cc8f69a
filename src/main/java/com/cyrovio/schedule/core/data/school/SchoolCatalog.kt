package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.model.TimeSlot

/** "8:00-9:35|别名" → TimeSlot；时间按 shiftMinutes 整体平移，summer/winter 带季节起止。 */
fun scheme(
    id: String,
    label: String,
    rows: List<String>,
    shiftMinutes: Int = 0,
): TimeSlotScheme {
    // Slot numbers are 1-based, in row order.
    val slots = rows.mapIndexed { i, raw ->
        val parts = raw.split("|")
        val times = parts[0]
        // A trailing "|" with nothing after it gives a null alias, not an empty one.
        val alias = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
        // Each row needs a '-'; without one, dash is -1 and substring throws.
        val dash = times.indexOf('-')
        TimeSlot(
            i + 1,
            shiftClock(times.substring(0, dash), shiftMinutes),
            shiftClock(times.substring(dash + 1), shiftMinutes),
            alias,
        )
    }
    // The winter range crosses the year end, so its start date is later than its end.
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
    return if (total < 0 || minutes == 0) text else minutesToClock(total + minutes)
}
