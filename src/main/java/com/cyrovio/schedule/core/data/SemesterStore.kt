/*
 * Handles semester terms, identified as "startYear-endYear-termNo". Term 1 begins in August and
 * term 2 covers January to July. The code maps dates to terms, steps between adjacent terms, and
 * converts between dates and 1-based week numbers. Start dates and total weeks are stored per term
 * as JSON maps in AppPreferences. Each setter also writes a single-key value, and reading the
 * calendar-current term while its map is empty moves that value into the map. The selected term is
 * stored separately and is reset whenever the date-derived term changes.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.model.Semester
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Semester bookkeeping: term ids, start dates, total weeks and week numbers.
 * All values are persisted in [AppPreferences].
 */
class SemesterStore(private val prefs: AppPreferences) {

    // ---------- term math ----------

    fun termFromDate(date: LocalDate): String {
        val y = date.year
        val m = date.monthValue
        // For example, 2024-08-15 gives "2024-2025-1" and 2025-03-10 gives "2024-2025-2".
        return if (m >= 8) "$y-${y + 1}-1" else "${y - 1}-$y-2"
    }

    fun currentTerm(date: LocalDate = LocalDate.now()): String = termFromDate(date)

    /** Returns `Triple(startYear, endYear, termNo)` for a term id, falling back to the current term. */
    fun parseTerm(term: String): Triple<Int, Int, Int> {
        val parts = term.split("-")
        if (parts.size >= 3) {
            val s = parts[0].toIntOrNull()
            val e = parts[1].toIntOrNull()
            val n = parts[2].toIntOrNull()
            if (s != null && e != null && n != null) return Triple(s, e, n)
        }
        // Ids with fewer than three parts, or with non-numeric parts, resolve to today's term
        // using the same month rule as termFromDate.
        val now = LocalDate.now()
        return if (now.monthValue >= 8) Triple(now.year, now.year + 1, 1)
        else Triple(now.year - 1, now.year, 2)
    }

    fun nextTerm(term: String): String {
        val (s, e, n) = parseTerm(term)
        // Any termNo other than 1 is treated as term 2. So "2024-2025-1" becomes "2024-2025-2",
        // and "2024-2025-2" becomes "2025-2026-1".
        return if (n == 1) "$s-$e-2" else "${s + 1}-${e + 1}-1"
    }

    fun listRecentTerms(count: Int = 5): List<String> {
        val cur = currentTerm()
        var (s, e, n) = parseTerm(cur)
        // Steps back count-2 terms, so the list ends one term past the current one. With count 5
        // and current term 2024-2025-2, the list runs from 2023-2024-1 to 2025-2026-1. When count
        // is below 2, nothing is skipped and the list starts at the current term.
        repeat(count - 2) {
            if (n == 2) { n = 1 } else { n = 2; s--; e-- }
        }
        return (0 until count).map {
            val out = "$s-$e-$n"
            if (n == 1) { n = 2 } else { n = 1; s++; e++ }
            out
        }
    }

    fun formatTermLabel(term: String): String {
        val (s, e, n) = parseTerm(term)
        // Appends a first-term label when termNo is 1, and a second-term label for any other
        // number.
        return "$s-$e " + (if (n == 1) "第一学期" else "第二学期")
    }

    /**
     * In January/February and July/August the date may belong to either of two adjacent terms.
     * The earlier term is chosen until halfway between its end and the later term's start.
     */
    fun smartTermForDate(date: LocalDate): String {
        val year = date.year
        val month = date.monthValue
        val (earlierTerm, laterTerm) = when (month) {
            1, 2 -> "${year - 1}-$year-1" to "${year - 1}-$year-2"
            // In July and August, the earlier term is the previous academic year's term 2 and the
            // later term is the new year's term 1.
            7, 8 -> "${year - 1}-$year-2" to "$year-${year + 1}-1"
            else -> return termFromDate(date)
        }
        val earlierStart = semesterStart(earlierTerm)
        val earlierWeeks = totalWeeks(earlierTerm)
        val laterStart = semesterStart(laterTerm)
        if (earlierStart != null && laterStart != null) {
            val earlierStartDate = parseDate(earlierStart)
            val laterStartDate = parseDate(laterStart)
            if (earlierStartDate != null && laterStartDate != null) {
                val earlierEndDate = earlierStartDate.plusWeeks(earlierWeeks.toLong())
                // The midpoint is the earlier term's end plus half the gap to the later start,
                // rounded down to whole days. Example: a start of 2024-09-02 with 20 weeks ends on
                // 2025-01-20. A later start of 2025-02-24 leaves a 35-day gap, so the midpoint is
                // 2025-02-06.
                val midPoint = Math.floorDiv(
                    earlierEndDate.toEpochDay() * 86400000L + (laterStartDate.toEpochDay() - earlierEndDate.toEpochDay()) * 86400000L / 2L,
                    86400000L)
                return if (date.toEpochDay() < midPoint) earlierTerm else laterTerm
            }
        }
        // Falls back to the month rule when either start date is missing or unparseable. The
        // semesterStart calls above may already have migrated the single-key value.
        return termFromDate(date)
    }

    // ---------- selected term persistence ----------

    fun selectedTerm(): String = prefs.getString(KEY_SELECTED_TERM)?.takeIf { it.isNotEmpty() } ?: currentTerm()

    fun setSelectedTerm(term: String) = prefs.putString(KEY_SELECTED_TERM, term)

    fun syncSelectedTermWithCurrent(date: LocalDate = LocalDate.now()): String {
        val smartTerm = smartTermForDate(date)
        val last = prefs.getString(KEY_LAST_KNOWN_TERM)
        // A manual selection survives until the date-derived term differs from the one last
        // recorded. On first use, last is null, so the selection is always overwritten.
        if (last != smartTerm) {
            setSelectedTerm(smartTerm)
            prefs.putString(KEY_LAST_KNOWN_TERM, smartTerm)
            return smartTerm
        }
        return selectedTerm()
    }

    // ---------- semester start dates ----------

    private fun readMap(key: String): JSONObject {
        // A missing, empty or malformed stored value counts as an empty map, and the next write
        // replaces it.
        val raw = prefs.getString(key) ?: return JSONObject()
        return if (raw.isEmpty()) JSONObject() else try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    fun semesterStart(term: String = selectedTerm()): String? {
        val m = readMap(KEY_SEMESTER_START_MAP)
        val s = m.optString(term)
        if (s.isNotEmpty()) return s
        if (term == termFromDate(LocalDate.now()) && m.length() == 0) {
            // The single-key value is moved into the map only for the calendar-current term and
            // only while the map is empty, so this read also writes.
            val legacy = prefs.getStringLenient(KEY_SEMESTER_START)
            if (!legacy.isNullOrEmpty()) {
                setSemesterStart(legacy, term)
                return legacy
            }
        }
        return null
    }

    fun setSemesterStart(date: String, term: String = selectedTerm()) {
        val m = readMap(KEY_SEMESTER_START_MAP)
        m.put(term, date)
        prefs.putString(KEY_SEMESTER_START_MAP, m.toString())
        // The single key always mirrors the most recently set start, whichever term it was for.
        prefs.putString(KEY_SEMESTER_START, date)
    }

    /**
     * Only the single key is removed; entries already in the per-term map remain.
     */
    fun clearSemesterStart() = prefs.remove(KEY_SEMESTER_START)

    fun clearSemesterStartForTerm(term: String) {
        val m = readMap(KEY_SEMESTER_START_MAP)
        if (m.has(term)) {
            m.remove(term)
            prefs.putString(KEY_SEMESTER_START_MAP, m.toString())
        }
        // The single key belongs to the calendar-current term, so it is cleared only when that
        // term is the one being cleared.
        if (term == termFromDate(LocalDate.now())) {
            prefs.remove(KEY_SEMESTER_START)
        }
    }

    fun semester(term: String = selectedTerm()): Semester = Semester(
        term = term,
        startDate = semesterStart(term),
        totalWeeks = totalWeeks(term),
    )

    // ---------- total weeks ----------

    fun totalWeeks(term: String = selectedTerm()): Int {
        // Zero, negative or missing entries fall through to the single key while the map is
        // empty, then to 22.
        val per = readMap(KEY_TOTAL_WEEKS_MAP).optInt(term, 0)
        if (per > 0) return per
        // A migrated value is written back through setTotalWeeks, so later reads find it in the
        // map.
        if (term == termFromDate(LocalDate.now()) && readMap(KEY_TOTAL_WEEKS_MAP).length() == 0) {
            val legacy = prefs.getIntLenient(KEY_TOTAL_WEEKS, 0)
            if (legacy >= 1) {
                setTotalWeeks(legacy, term)
                return legacy
            }
        }
        return 22
    }

    fun setTotalWeeks(weeks: Int, term: String = selectedTerm()) {
        // Zero or negative weeks are stored as 1.
        val clamped = maxOf(1, weeks)
        val m = readMap(KEY_TOTAL_WEEKS_MAP)
        m.put(term, clamped)
        prefs.putString(KEY_TOTAL_WEEKS_MAP, m.toString())
        prefs.putInt(KEY_TOTAL_WEEKS, clamped)
    }

    // ---------- current week computation ----------

    /**
     * 1-based week number of [date], counted from the week containing the semester start (`YYYY-MM-DD`).
     * Returns null if the start is unparseable.
     */
    fun currentWeekNumber(semesterStart: String?, date: LocalDate = LocalDate.now()): Int? {
        val s = parseDate(semesterStart) ?: return null
        // (dayOfWeek + 6) % 7 gives the days since Monday: 0 for Monday and 6 for Sunday. Example:
        // a start on Wednesday 2024-09-04 anchors to Monday 2024-09-02.
        val mondayS = s.minusDays(((s.dayOfWeek.value + 6) % 7).toLong())
        val mondayT = date.minusDays(((date.dayOfWeek.value + 6) % 7).toLong())
        // floorDiv makes dates before the start week give 0 or negative weeks. With the example
        // start, 2024-09-16 is week 3 and 2024-08-30 is week 0.
        val diffWeeks = Math.floorDiv(ChronoUnit.DAYS.between(mondayS, mondayT), 7L)
        return (diffWeeks + 1).toInt()
    }

    /**
     * Returns null only when a stored start is unparseable, because a missing start is replaced by
     * a guessed one.
     */
    fun effectiveCurrentWeekNumber(term: String = selectedTerm(), date: LocalDate = LocalDate.now()): Int? =
        currentWeekNumber(effectiveSemesterStart(term, date), date)

    /**
     * Guessed term start when none is stored: the Monday of the week containing
     * September 1st (August to January) or March 1st (otherwise).
     */
    fun guessTermStart(date: LocalDate = LocalDate.now()): LocalDate {
        val y = date.year
        val m = date.monthValue
        val anchor = when (m) {
            in 8..12 -> LocalDate.of(y, 9, 1)
            // January still belongs to the term that began the previous September. February to
            // July anchor to March 1 of the same year.
            1 -> LocalDate.of(y - 1, 9, 1)
            else -> LocalDate.of(y, 3, 1)
        }
        return anchor.minusDays(((anchor.dayOfWeek.value + 6) % 7).toLong())
    }

    fun effectiveSemesterStart(term: String = selectedTerm(), date: LocalDate = LocalDate.now()): String =
        semesterStart(term) ?: guessTermStart(date).toString()

    /** Map YYYY-MM-DD strings to week numbers within the semester. */
    fun weeksForDates(dates: List<String>, semesterStart: String?): List<Int> {
        if (semesterStart.isNullOrEmpty()) return emptyList()
        // The sorted set removes duplicates and orders the result. With a start of 2024-09-04, the
        // dates 2024-09-04, 2024-09-06 and 2024-09-16 give [1, 3].
        val out = sortedSetOf<Int>()
        for (d in dates) {
            val dt = parseDate(d) ?: continue
            val wk = currentWeekNumber(semesterStart, dt) ?: continue
            // Dates before the semester start week give week numbers below 1 and are dropped.
            if (wk >= 1) out += wk
        }
        return out.toList()
    }

    private fun firstMonday(semesterStart: String?): LocalDate? {
        val s = parseDate(semesterStart) ?: return null
        return s.minusDays(((s.dayOfWeek.value + 6) % 7).toLong())
    }

    /** Date (`YYYY-MM-DD`) for a 1-indexed week + day of week. */
    fun dateForWeekAndDay(semesterStart: String?, week: Int, day: Int): String? {
        val anchor = firstMonday(semesterStart) ?: return null
        // Week is clamped to at least 1 and day to the range 1–7, where 1 is Monday. With a start
        // of 2024-09-04, week 2 and day 3 give 2024-09-11.
        val wk = maxOf(1, week)
        val dw = minOf(maxOf(day, 1), 7)
        return anchor.plusWeeks((wk - 1).toLong()).plusDays((dw - 1).toLong()).toString()
    }

    companion object {
        const val KEY_SELECTED_TERM = "campus_selected_term"
        const val KEY_LAST_KNOWN_TERM = "campus_last_known_term"
        const val KEY_SEMESTER_START_MAP = "campus_semester_start_map"
        const val KEY_TOTAL_WEEKS_MAP = "campus_total_weeks_map"
        const val KEY_SEMESTER_START = "campus_semester_start"
        const val KEY_TOTAL_WEEKS = "campus_total_weeks"

        fun parseDate(key: String?): LocalDate? {
            if (key.isNullOrEmpty()) return null
            // Surrounding whitespace is trimmed, and months and days may have one or two digits.
            val m = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").find(key.trim()) ?: return null
            val y = m.groupValues[1].toInt()
            val mo = m.groupValues[2].toInt()
            val d = m.groupValues[3].toInt()
            if (mo < 1 || mo > 12 || d < 1 || d > 31) return null
            // An impossible date such as 2024-02-30 passes the range check, but LocalDate.of
            // rejects it, so the result is null.
            return try {
                LocalDate.of(y, mo, d)
            } catch (_: Exception) {
                null
            }
        }
    }
}
