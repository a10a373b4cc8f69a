/*
 * Turns raw weekday, week and section text from imported cells into numbers, and turns week lists
 * back into compact range text. Week text goes through parseExpression, which splits it with
 * splitCells and expands ranges; normalizeWeeks then clamps the weeks and applies parity. The
 * strict variants first reject input outside a narrower grammar. Section text becomes one
 * start–end pair, and big sections are widened through a BigSectionPlan when one is given. The
 * object keeps no mutable state, only two read-only lookup tables.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.domain.BigSectionPlan
import java.util.Locale

/** Weeks and weekday parsing strategies. */
internal object ImportWeeks {

    /**
     * Accepts only a plain integer from 1 to 7, so "Mon" or "周一" give null.
     */
    fun parseWeekdayStrict(raw: String?): Int? = raw?.trim()?.toIntOrNull()?.takeIf { it in 1..7 }

    fun parseWeekday(raw: String?): Int? {
        val cleaned = raw?.trim()?.replace("周|星期|礼拜|\\s+".toRegex(), "").orEmpty()
        if (cleaned.isEmpty()) return null
        // A numeric value decides on its own, even when it is out of range.
        cleaned.toIntOrNull()?.let { return it.takeIf { day -> day in 1..7 } }
        val normalized = cleaned.uppercase(Locale.ROOT)
        EN_WEEKDAYS.entries.firstOrNull { normalized.startsWith(it.key) }?.let { return it.value }
        // The first key in map order that appears anywhere wins, e.g. "周三" cleans to "三" and gives
        // 3.
        CN_DIGITS.entries.firstOrNull { cleaned.contains(it.key) }?.let { return it.value }
        return null
    }

    fun splitCells(raw: String): List<String> =
        raw.replace("\\s*([-~～〜—–至到])\\s*".toRegex(), "$1")
            .split("[,，、\\s]+".toRegex()).map { it.trim() }.filter { it.isNotEmpty() }

    fun parseExpression(raw: String, @Suppress("UNUSED_PARAMETER") totalWeeks: Int? = null): List<Int> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()
        // Strip prefix words before splitting into tokens.
        val cleaned = text.replace(Regex("第|周|weeks?|odd|even|[单双]", RegexOption.IGNORE_CASE), "")
        val result = mutableListOf<Int>()
        splitCells(cleaned).forEach { token ->
            val t = token.replace("(", "").replace(")", "").trim()
            if (t.isEmpty()) return@forEach
            val m = "(\\d{1,2})\\s*[-~～〜—–至到]\\s*(\\d{1,2})".toRegex().find(t)
            if (m != null) {
                val a = m.groupValues[1].toInt()
                val b = m.groupValues[2].toInt()
                // A reversed range still expands in ascending order, e.g. "8-5" gives 5..8.
                // Duplicates are kept and tokens that are not numbers are skipped.
                if (a <= b) for (w in a..b) result += w else for (w in b..a) result += w
            } else t.toIntOrNull()?.let { result += it }
        }
        return result
    }

    fun parseExpressionStrict(raw: String): List<Int> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()
        // Reject characters outside the week grammar (e.g. ';').
        if ("[^0-9,\\-~]".toRegex().containsMatchIn(text)) return emptyList()
        return parseExpression(text)
    }

    fun normalizeWeeks(weeks: List<Int>, totalWeeks: Int, parity: ImportWeekParity): List<Int> {
        var filtered = weeks.filter { it in 1..totalWeeks }
        if (filtered.isEmpty()) {
            // If no week fits the term, weeks up to 60 are kept instead, e.g. totalWeeks 16 with
            // [18, 19] keeps both.
            filtered = weeks.filter { it in 1..60 }
        }
        return parity.apply(filtered).distinct().sorted()
    }

    fun parseSectionExpression(raw: String, strict: Boolean, plan: BigSectionPlan? = null): Pair<Int, Int>? {
        val text = raw.replace("\\s+".toRegex(), "")
        if (text.isEmpty()) return null
        if (strict && !"第?\\d{1,2}([-~]\\d{1,2})?(,\\d{1,2}([-~]\\d{1,2})?)*(大节|节)?".toRegex().matches(text)) return null
        // Text holding a clock time such as "8:00" is rejected in both modes.
        if ("\\d{1,2}[:：]\\d{2}".toRegex().containsMatchIn(text)) return null

        val bigSection =
            text.contains("大节")
        val normalized = text
            .replace("[()（）\\[\\]【】]".toRegex(), "")
            .replace("第", "")
            .replace("大节", "")
            .replace("节", "")
            .replace("～", "-")
            .replace("〜", "-")
            .replace("~", "-")
            .replace("—", "-")
            .replace("–", "-")
            .replace("至", "-")
            .replace("到", "-")
            .replace("，", ",")
            .replace("、", ",")

        val values = mutableListOf<Int>()
        normalized.split(",").forEach { item ->
            if (item.isEmpty()) return@forEach
            val range = "^(\\d+)-(\\d+)$".toRegex().find(item)
            if (range != null) {
                val start = range.groupValues[1].toIntOrNull() ?: return@forEach
                val end = range.groupValues[2].toIntOrNull() ?: return@forEach
                for (v in minOf(start, end)..maxOf(start, end)) values += v
            } else item.toIntOrNull()?.let { values += it }
        }
        // Only the smallest and largest valid values count, so "1,5" gives 1 to 5.
        val valid = values.filter { it in 1..30 }
        if (valid.isEmpty()) return null
        val startSection = valid.min()
        val endSection = valid.max()
        if (!bigSection) return startSection to endSection

        if (plan == null || plan.count <= 0) {
            // Without a plan, big section n covers sections 2n-1 and 2n, e.g. "2-3大节" gives 3 to
            // 6.
            return (startSection * 2 - 1) to (endSection * 2)
        }
        val start = plan.groupAt(startSection)?.sections?.first ?: return null
        val end = plan.groupAt(endSection)?.sections?.last ?: return null
        return start to end
    }

    fun formatRanges(values: List<Int>): String {
        // Runs of consecutive values merge, e.g. [3,1,2,5,7,6] gives "1-3,5-7".
        val sorted = values.filter { it > 0 }.distinct().sorted()
        if (sorted.isEmpty()) return "-"
        val out = mutableListOf<String>()
        var start = sorted.first()
        var end = start
        sorted.drop(1).forEach { value ->
            if (value == end + 1) end = value else {
                out += if (start == end) "$start" else "$start-$end"
                start = value
                end = value
            }
        }
        out += if (start == end) "$start" else "$start-$end"
        return out.joinToString(",")
    }

    fun parsePeriodTimes(raw: String?): List<Triple<Int, String, String>> =
        raw?.split(*charArrayOf(';'))?.mapNotNull { part ->
            val pieces = part.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val number = pieces.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val times = pieces.getOrNull(1)?.split(*charArrayOf('-'))?.map { it.trim() } ?: return@mapNotNull null
            if (times.size != 2) return@mapNotNull null
            Triple(number, times[0], times[1])
        } ?: emptyList()

    private val CN_DIGITS = mapOf('一' to 1, '二' to 2, '三' to 3, '四' to 4, '五' to 5, '六' to 6, '日' to 7, '天' to 7)

    private val EN_WEEKDAYS = mapOf(
        "MON" to 1,
        "TUE" to 2,
        "WED" to 3,
        "THU" to 4,
        "FRI" to 5,
        "SAT" to 6,
        "SUN" to 7,
    )
}
