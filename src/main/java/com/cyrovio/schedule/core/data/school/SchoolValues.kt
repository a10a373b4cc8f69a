package com.cyrovio.schedule.core.data.school

/*
 * Readers over the maps that ImportJson parses (integers arrive as Long, decimals as Double), and
 * "HH:MM" clock helpers shared by the school profile code.
 */

internal fun Map<*, *>.schoolStr(key: String): String? = this[key] as? String

/** A nested object by key, with its keys as strings; null when absent or not an object. */
internal fun Map<*, *>.schoolMap(key: String): Map<String, Any?>? = (this[key] as? Map<*, *>)?.schoolMap()

/** This map with string keys only; non-string keys are dropped. */
internal fun Map<*, *>.schoolMap(): Map<String, Any?> =
    entries.mapNotNull { (k, v) -> (k as? String)?.let { it to v } }.toMap()

internal fun Map<*, *>.schoolArr(key: String): List<Any?> = (this[key] as? List<*>)?.toList() ?: emptyList()

internal fun Map<*, *>.schoolLong(key: String): Long? = when (val v = this[key]) {
    is Number -> v.toLong()
    is String -> v.trim().toLongOrNull()
    else -> null
}

internal fun Map<*, *>.schoolInt(key: String): Int? = schoolLong(key)?.toInt()

/** Missing or non-boolean values read as false. */
internal fun Map<*, *>.schoolBool(key: String): Boolean = when (val v = this[key]) {
    is Boolean -> v
    is String -> v.equals("true", ignoreCase = true)
    else -> false
}

private val CLOCK = Regex("""^(\d{1,2}):(\d{2})$""")

/** "H:MM" or "HH:MM" within one day. */
fun isClock(text: String): Boolean = clockToMinutes(text) >= 0

/** Minutes since midnight, or -1 when [text] is not a clock time. */
fun clockToMinutes(text: String): Int {
    val m = CLOCK.find(text.trim()) ?: return -1
    val h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    if (h > 23 || min > 59) return -1
    return h * 60 + min
}

/** "HH:MM", wrapping into one day. */
fun minutesToClock(minutes: Int): String {
    val m = ((minutes % 1440) + 1440) % 1440
    return "%02d:%02d".format(m / 60, m % 60)
}
