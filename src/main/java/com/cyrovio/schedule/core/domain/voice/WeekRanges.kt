/*
 * Converts lists of week numbers to Chinese text such as 1到3、5周 and back, and labels lists made
 * only of odd weeks or only of even weeks. format and parityLabel first drop non-positive and
 * duplicate weeks, while parse keeps only weeks 1 to 30.
 */
package com.cyrovio.schedule.core.domain.voice

/** 周列表与文本格式互转。 */
object WeekRanges {
    fun format(weeks: List<Int>): String {
        val sorted = weeks.filter { it > 0 }.distinct().sorted()
        if (sorted.isEmpty()) return ""
        val parts =
                buildList {
                    // Walks the sorted weeks, extending the current run while each week is one
                    // past its end; for example, [1,2,3,5] yields 1..3 and then 5..5.
                    var start = sorted.first()
                    var end = start
                    sorted.drop(1).forEach {
                        if (it == end + 1) {
                            end = it
                        } else {
                            add(start..end)
                            start = it
                            end = it
                        }
                    }
                    // The loop never closes the final run, so it is added here.
                    add(start..end)
                }
        return parts.joinToString("、") { range -> if (range.first == range.last) "${range.first}" else "${range.first}到${range.last}" } + "周"
    }

    fun parse(spec: String): List<Int> {
        val out = mutableSetOf<Int>()
        spec.split(*charArrayOf(',', '，', '、')).forEach { token ->
            val cleaned = token.trim().removePrefix("第").removeSuffix("周")
            if (cleaned.isEmpty()) return@forEach
            // A token with two or more separators splits into three or more parts and goes to the
            // single-week branch, where toIntOrNull fails and the token is dropped.
            val parts = cleaned.split(*charArrayOf('-', '到', '~'))
            if (parts.size == 2) {
                val start = parts[0].trim().toIntOrNull() ?: return@forEach
                val end = parts[1].trim().toIntOrNull() ?: return@forEach
                // A reversed range such as 5到3 is skipped rather than swapped.
                if (start in 1..30 && end in start..30) {
                    for (i in start..end) out.add(i)
                }
            } else {
                val single = cleaned.toIntOrNull()
                if (single != null && single in 1..30) out.add(single)
            }
        }
        return out.sorted()
    }

    /**
     * 若周列表全为单周或全为双周，返回对应标签；否则 null。
     */
    fun parityLabel(weeks: List<Int>): String? {
        val sorted = weeks.filter { it > 0 }.distinct().sorted()
        if (sorted.isEmpty()) return null
        return when {
            sorted.all { it % 2 == 1 } -> "单周"
            sorted.all { it % 2 == 0 } -> "双周"
            else -> null
        }
    }
}
