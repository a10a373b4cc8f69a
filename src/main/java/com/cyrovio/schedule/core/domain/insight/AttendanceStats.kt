package com.cyrovio.schedule.core.domain.insight

import com.cyrovio.schedule.core.model.Course
import java.time.LocalDate

/**
 * Attendance statistics computed from the user's [AttendanceRecord]s: an overall slice,
 * one slice per course, the courses that need attention, the scheduled courses without
 * any record, and the records that could not be placed on the timeline.
 */
data class AttendanceStats(
    /** All dated records with a course, aggregated across every course. */
    val overall: AttendanceSlice,
    /** Per-course slices, ordered by course name, then course id. */
    val courses: List<AttendanceSlice>,
    /** Courses worth the user's attention: low rate, repeated absence, or a recent
     *  slip. Ordered by number of reasons (most first), then rate, then course name. */
    val attention: List<AttentionItem>,
    /** Names of the given courses that have no records at all. */
    val unrecorded: List<String>,
    /** Records without a parseable date or without a course id. */
    val ignored: List<AttendanceRecord>,
) {
    /**
     * True once any record has both a parseable date and a course id; ignored records never count
     * here.
     */
    val hasRecords: Boolean get() = overall.counts.total > 0
    val ignoredCount: Int get() = ignored.size

    /**
     * Null when the course has no dated records, even if it is in the schedule.
     */
    fun course(courseId: String): AttendanceSlice? = courses.firstOrNull { it.courseId == courseId }

    companion object {
        /** A course goes on the 关注 list when its rate falls below this. */
        const val ATTENTION_RATE_LIMIT = 0.80

        /** A course goes on the 关注 list when it has at least this many absences total. */
        const val ATTENTION_ABSENT_LIMIT = 3

        /** A course goes on the 关注 list when at least this many of its last
         *  [ATTENTION_RECENT_WINDOW] records are absences. */
        const val ATTENTION_RECENT_WINDOW = 6
        const val ATTENTION_RECENT_ABSENT_LIMIT = 2

        /**
         * Hand-written copy of the limits above; edit it whenever a limit changes.
         */
        const val ATTENTION_RATIONALE =
            "出勤率 < 80%、累计旷课 ≥ 3 次、或最近 6 次里旷课 ≥ 2 次，任一命中即列入需要关注"

        fun compute(records: List<AttendanceRecord>, courses: List<Course> = emptyList()): AttendanceStats {
            val ignored = mutableListOf<AttendanceRecord>()
            val datedEntries = mutableListOf<Dated>()
            // The index keeps same-day records in input order after sorting by date.
            records.forEachIndexed { index, record ->
                val date = StatsTime.parseDate(record.date)
                // Ignored records are left out of every slice, the attention list and the
                // unrecorded check.
                if (date == null || record.courseId.isBlank()) {
                    ignored += record
                } else {
                    datedEntries += Dated(record, date, index)
                }
            }
            val keyed = datedEntries

            // When two courses share an id, the first one's name wins; a blank name falls back to
            // the id.
            val courseKeyToName = buildMap {
                courses.forEach { s: Course ->
                    putIfAbsent(s.id, s.name.ifBlank { s.id })
                }
            }

            // Ties on the same day go by input order, so streaks and the recent window are stable.
            val byDate = compareBy<Dated> { it.day }.thenBy { it.index }
            // The overall slice has an empty course id, so course("") never finds it.
            val overall = sliceOf("", "全部", keyed.sortedWith(byDate))
            val grouped = keyed.groupBy { it.record.courseId }
            // A recorded course id missing from courses is named by its own id.
            val byCourse = grouped
                .map { (key, entries) ->
                    sliceOf(key, courseKeyToName[key] ?: key, entries.sortedWith(byDate))
                }
                .sortedWith(compareBy<AttendanceSlice> { it.courseName }.thenBy { it.courseId })

            // Every grouped key has a slice in byCourse, so first never throws.
            val attention = grouped
                .mapNotNull { (key, entries) ->
                    attentionOf(byCourse.first { it.courseId == key }, entries.sortedWith(byDate))
                }
                .sortedWith(compareByDescending<AttentionItem> { it.reasons.size }.thenBy { it.rate }.thenBy { it.courseName })
            val recordingCourseIds = byCourse.mapTo(mutableSetOf()) { it.courseId }
            // Blank ids are skipped, and courses sharing a name are listed once.
            val unrecorded = courses
                .filter { it.id.isNotBlank() && it.id !in recordingCourseIds }
                .map { it.name.ifBlank { it.id } }
                .distinct()

            return AttendanceStats(
                overall = overall,
                courses = byCourse,
                attention = attention,
                unrecorded = unrecorded,
                ignored = ignored,
            )
        }

        private fun sliceOf(courseId: String, courseName: String, ordered: List<Dated>): AttendanceSlice {
            val present = ordered.count { it.record.status == AttendanceStatus.PRESENT }
            val late = ordered.count { it.record.status == AttendanceStatus.LATE }
            val absent = ordered.count { it.record.status == AttendanceStatus.ABSENT }
            val leave = ordered.count { it.record.status == AttendanceStatus.LEAVE }
            val online = ordered.count { it.record.status == AttendanceStatus.ONLINE }
            val counts = AttendanceCounts(present, late, absent, leave, online)

            // No counted records gives 0.0 instead of NaN; 8 attended of 10 counted gives 0.8.
            val rate = if (counts.counted <= 0) 0.0
            else counts.attended.toDouble() / counts.counted
            // Only PRESENT counts as on time here, though ONLINE extends the on-time streak below.
            val onTimeRate = if (counts.counted > 0) counts.present.toDouble() / counts.counted else 0.0

            // Attended / on-time streaks over the timeline (LEAVE leaves both unchanged).
            var curAttend = 0; var maxAttend = 0
            var curOnTime = 0; var maxOnTime = 0
            for (d in ordered) {
                when (d.record.status) {
                    // Sequence PRESENT, LATE, PRESENT gives attended streak 3 and longest on-time
                    // streak 1.
                    AttendanceStatus.PRESENT, AttendanceStatus.ONLINE -> { curAttend++; curOnTime++ }
                    AttendanceStatus.LATE -> { curAttend++; curOnTime = 0 }
                    AttendanceStatus.ABSENT -> { curAttend = 0; curOnTime = 0 }
                    AttendanceStatus.LEAVE -> Unit
                }
                // The max is taken after every record, so a streak running to the last record
                // still counts.
                maxAttend = maxOf(maxAttend, curAttend)
                maxOnTime = maxOf(maxOnTime, curOnTime)
            }

            // Day-of-week incidence (1=Mon..7=Sun), every day present.
            val absByDow = (1..7).associateWith { dow ->
                ordered.count { it.day.dayOfWeek.value == dow && it.record.status == AttendanceStatus.ABSENT }
            }
            // DayOfWeek.value is ISO, so 1 is Monday and 7 is Sunday.
            val lateByDow = (1..7).associateWith { dow ->
                ordered.count { it.day.dayOfWeek.value == dow && it.record.status == AttendanceStatus.LATE }
            }

            return AttendanceSlice(
                courseId = courseId,
                courseName = courseName,
                counts = counts,
                rate = rate,
                rateText = StatsTime.percent(counts.attended, counts.counted),
                ratePercent = StatsTime.percentOf(counts.attended, counts.counted),
                strictRate = onTimeRate,
                strictRateText = StatsTime.percent(counts.present, counts.counted),
                currentStreak = curAttend,
                longestStreak = maxAttend,
                currentPunctualStreak = curOnTime,
                longestPunctualStreak = maxOnTime,
                missedByWeekday = absByDow,
                lateByWeekday = lateByDow,
                firstDate = ordered.firstOrNull()?.day,
                lastDate = ordered.lastOrNull()?.day,
            )
        }

        private fun attentionOf(slice: AttendanceSlice, ordered: List<Dated>): AttentionItem? {
            // With nothing counted there is no rate to judge, so the course is never listed.
            if (slice.counts.counted <= 0) return null
            val reasons = buildList {
                if (slice.rate < ATTENTION_RATE_LIMIT) add(AttentionReason.LOW_RATE)
                if (slice.counts.absent >= ATTENTION_ABSENT_LIMIT) add(AttentionReason.REPEATED_ABSENCE)
                // The last records by date; with fewer than the window, all of them are checked.
                val recent = ordered.takeLast(ATTENTION_RECENT_WINDOW)
                if (recent.count { it.record.status == AttendanceStatus.ABSENT } >= ATTENTION_RECENT_ABSENT_LIMIT) {
                    add(AttentionReason.RECENT_SLIP)
                }
            }
            if (reasons.isEmpty()) return null
            return AttentionItem(
                courseId = slice.courseId,
                courseName = slice.courseName,
                rate = slice.rate,
                rateText = slice.rateText,
                absent = slice.counts.absent,
                reasons = reasons,
            )
        }
    }

    /** A record with a parsed date, plus its source order for stable sorting. */
    private data class Dated(val record: AttendanceRecord, val day: LocalDate, val index: Int)
}
