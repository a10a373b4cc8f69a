/*
 * Turns calendar events and exams into one-off reminder rules by parsing their date and clock
 * strings. Input that cannot be parsed gives null instead of throwing. The companion factories use
 * the private parsers at the end of the file. Each resulting rule has a single-date recurrence and
 * an id prefixed by its source kind. That id is combined with a firing instant to form dedupe
 * keys.
 */
package com.cyrovio.schedule.core.domain.reminder

import com.cyrovio.schedule.core.model.CustomEvent
import com.cyrovio.schedule.core.model.Exam
import java.time.LocalDate
import java.time.LocalTime

/** Matches an `yyyy-MM-dd[ T]HH:mm` exam time, tolerant of a missing zero on the hour. */
private val EXAM_TIME = Regex("""(\d{4}-\d{2}-\d{2})[ T](\d{1,2}):(\d{2})""")

/**
 * 通用提醒规则。
 *
 * 描述一条提醒：标题/内容、目标路由、时刻、提前量、
 * 重复规则，以及使用的免打扰策略与提示方式。
 *
 * [id] 是 dedupeKey 的前缀，由 [ReminderRule.dedupeKey] 拼接得到。
 */
data class ReminderRule(
    val id: String,
    val title: String,
    val body: String,
    /** 通知点击要打开的应用内路由（一般带上资源 id，见 [fromEvent]）。 */
    val targetRoute: String,
    val timeOfDay: LocalTime,
    val offsetsMinutes: List<Int>,
    val recurrence: Recurrence,
    val enabled: Boolean = true,
    val quietPolicy: QuietPolicy = QuietPolicy.RESPECT,
    val sound: Boolean = true,
    val vibration: Boolean = true,
) {
    init {
        require(id.isNotBlank()) { "reminder rule id must not be blank" }
    }

    /** 当日一天内的起始分钟，1 分钟粒度，0..1439。 */
    val minuteOfDay: Int
        get() = timeOfDay.hour * 60 + timeOfDay.minute

    // Each firing instant of the same rule gets its own key, e.g. id "event:7" at 1000 gives
    // "event:7@1000".
    fun dedupeKey(fireAtMillis: Long): String = "$id@$fireAtMillis"

    companion object {
        /**
         * Lift a calendar [CustomEvent] into a rule that fires at its `startTime`, offset by
         * [offsetsMinutes] minutes.
         */
        fun fromEvent(
            event: CustomEvent,
            offsetsMinutes: List<Int> = listOf(-30, 0),
            targetRoute: String? = null,
        ): ReminderRule? {
            // A blank id would otherwise produce the id "event:", which every id-less event would
            // share.
            if (event.id.isBlank()) return null
            val date = parseDate(event.date) ?: return null
            val time = parseClock(event.startTime) ?: return null
            // A null location or remark is dropped, and blank parts are dropped after trimming, so
            // the body may end up empty.
            val body = listOfNotNull(event.location, event.remark)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            return ReminderRule(
                id = "event:${event.id}",
                title = event.title.ifBlank { event.type.ifBlank { "日程提醒" } },
                body = body,
                targetRoute = targetRoute ?: "event/${event.id}",
                timeOfDay = time,
                offsetsMinutes = offsetsMinutes,
                recurrence = Recurrence.None(date),
            )
        }

        /**
         * Lift an [Exam] into a rule. The Exam's `examTime` string is parsed
         * best-effort into date + clock; the target route is anchored to the
         * (courseCode-or-Name, date) tuple.
         */
        fun fromExam(
            exam: Exam,
            offsetsMinutes: List<Int> = listOf(-24 * 60, -60, 0),
            targetRoute: String? = null,
        ): ReminderRule? {
            // Uses find rather than matchEntire, so the time may sit inside longer text; only the
            // first match is used.
            val match = EXAM_TIME.find(exam.examTime) ?: return null
            val date = parseDate(match.groupValues[1]) ?: return null
            val hour = match.groupValues[2].toIntOrNull() ?: return null
            val minute = match.groupValues[3].toIntOrNull() ?: return null
            // The regex accepts hours such as 24 or 99, so this range check returns null where
            // LocalTime.of would throw.
            if (hour !in 0..23 || minute !in 0..59) return null
            val time = LocalTime.of(hour, minute)
            // With a blank code and the name "Physics", the key is "Physics"; if both are blank,
            // the key is "exam".
            val scheduleKey = exam.courseCode.ifBlank { exam.courseName }.ifBlank { "exam" }
            val title = if (exam.courseName.isNotBlank()) "${exam.courseName} 考试" else "考试"
            val body = listOf(exam.examTime, exam.location, exam.seatNumber, exam.teacher)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            return ReminderRule(
                id = "exam:$scheduleKey:$date:$time",
                title = title,
                body = body,
                targetRoute = targetRoute ?: "exam/$scheduleKey/$date",
                timeOfDay = time,
                offsetsMinutes = offsetsMinutes,
                recurrence = Recurrence.None(date),
            )
        }
    }
}

/** Matches the clock forms `HH:mm` and `HH:mm:ss`. */
private val CLOCK_TIME = Regex("""(\d{1,2}):(\d{2})(?::\d{2})?""")

/**
 * Expects ISO yyyy-MM-dd after trimming; any parse exception becomes null.
 */
private fun parseDate(text: String): LocalDate? =
    runCatching { LocalDate.parse(text.trim()) }.getOrNull()

private fun parseClock(text: String): LocalTime? {
    // The whole trimmed text must be a clock; seconds are accepted but dropped, so "9:05:30" gives
    // 09:05.
    val match = CLOCK_TIME.matchEntire(text.trim()) ?: return null
    val hour = match.groupValues[1].toIntOrNull() ?: return null
    val minute = match.groupValues[2].toIntOrNull() ?: return null
    if (hour !in 0..23 || minute !in 0..59) return null
    return LocalTime.of(hour, minute)
}
