package com.cyrovio.schedule.core.data.sync

/** Splits a time window into its start and end parts. Handles `a-b`, `a~b`, `a—b`. */
fun splitTimeWindow(value: String): Pair<String, String> {
    val trimmed = value.trim()
    // Split at the first hyphen, tilde or em dash, whichever comes first.
    val sepIndex = trimmed.indexOfFirst { it == '-' || it == '~' || it == '—' }
    // Covers both no separator (-1) and a leading one: "-5" gives ("-5", "").
    if (sepIndex <= 0) return trimmed to ""
    return trimmed.substring(0, sepIndex).trim() to trimmed.substring(sepIndex + 1).trim()
}

fun expandWeeksInRow(row: Map<String, String>): Map<String, String> {
    val weeks = row["weeks"]
    if (weeks == null || !weeks.contains('-')) return row
    val expanded = expandWeekSpec(weeks)
    // Copies instead of mutating, so the caller's row is untouched and column order is kept.
    return if (expanded == weeks) row else LinkedHashMap(row).also { it["weeks"] = expanded }
}

fun compressWeeksInRow(row: Map<String, String>): Map<String, String> {
    val weeks = row["weeks"] ?: return row
    val compressed = compressWeekSpec(weeks)
    return if (compressed == weeks) row else LinkedHashMap(row).also { it["weeks"] = compressed }
}

/** `6-8` -> `6,7,8`. Anything other than a single ascending range is returned trimmed but otherwise unchanged. */
fun expandWeekSpec(spec: String): String {
    val t = spec.trim()
    if (!t.contains('-')) return t
    val parts = t.split('-')
    // "1-2-3" splits into three parts and is kept as is.
    if (parts.size != 2) return t
    val start = parts[0].trim().toIntOrNull() ?: return t
    val end = parts[1].trim().toIntOrNull() ?: return t
    if (end < start) return t
    return (start..end).joinToString(",")
}

/**
 * `6,7,8` -> `6-8`. Entries that are not plain numbers are dropped; if none remain,
 * the trimmed spec is returned.
 */
fun compressWeekSpec(spec: String): String {
    // "3,1,2,2" becomes 1,2,3; then consecutive values merge into runs.
    val weeks = spec.split(',').mapNotNull { it.trim().toIntOrNull() }.distinct().sorted()
    if (weeks.isEmpty()) return spec.trim()
    val runs = mutableListOf<String>()
    var i = 0
    while (i < weeks.size) {
        var j = i
        // "1,2,3,5" gives "1-3,5".
        while (j + 1 < weeks.size && weeks[j + 1] == weeks[j] + 1) j++
        runs += if (j == i) weeks[i].toString() else "${weeks[i]}-${weeks[j]}"
        i = j + 1
    }
    return runs.joinToString(",")
}
