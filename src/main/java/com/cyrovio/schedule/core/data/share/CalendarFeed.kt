/*
 * Expands a course list, a period timetable and a semester start over a chosen week range into an
 * iCalendar subscription text plus file-name and path metadata. buildFeed walks each date in the
 * range and applies holiday and makeup adjustments to pick which day's timetable applies. It asks
 * ScheduleCalendar for that day's teaching week and emits one VEVENT per matching course, keyed by
 * a UID built from course id, date and start section. Header lines record the term start, total
 * weeks and every period's times. Precondition failures come back as a FeedResult carrying an
 * error and empty ics rather than as exceptions.
 */
package com.cyrovio.schedule.core.data.share

import com.cyrovio.schedule.core.data.IcsCodec
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 课表订阅源：把本地课表 + 学期/作息展开成带稳定 UID 的 .ics。
 *
 *  - **稳定 UID**（按 课程 id + 上课日期 + 起始节次）。
 *  - 在 VCALENDAR 头部写入 `X-WR-*`/`X-AHUT-*` 元数据：学期开学日、总周数、节次作息时间、
 *    刷新间隔。
 *  - 计算本身是**纯函数**（[buildFeed]），不做文件写入。
 */
object CalendarFeed {

    /** 默认刷新间隔（小时），写入 REFRESH-INTERVAL。 */
    const val DEFAULT_REFRESH_HOURS = 6

    /** 文件名最大长度，超出截断。 */
    const val MAX_NAME_LENGTH = 100

    /** 连续的周次区间（含首尾两周）。 */
    data class WeekRange(val firstWeek: Int, val lastWeek: Int) {
        /**
         * Inclusive count: 3..5 gives 3, while a reversed 5..3 gives -1, which is coerced to 0 and
         * rejected by buildFeed.
         */
        val weekCount: Int get() = (lastWeek - firstWeek + 1).coerceAtLeast(0)
    }

    /**
     * NO_CLASS drops a date; MAKEUP teaches a date using the timetable of its sourceDate.
     */
    enum class AdjustmentKind { NO_CLASS, MAKEUP }

    /**
     * date and sourceDate are matched as exact ISO strings against the dates buildFeed generates,
     * so a differently formatted date never matches.
     */
    data class Adjustment(
        val date: String,
        val kind: AdjustmentKind,
        val sourceDate: String? = null,
        val name: String? = null,
    )

    /**
     * range selects which weeks to expand, while totalWeeks bounds the week lookup; refreshHours
     * is clamped only when formatted into a duration.
     */
    data class FeedRequest(
        val courses: List<Course>,
        val slots: List<TimeSlot>,
        val semesterStart: String,
        val totalWeeks: Int,
        val range: WeekRange,
        val adjustments: List<Adjustment> = emptyList(),
        val calendarName: String = "我的课表",
        val refreshHours: Int = DEFAULT_REFRESH_HOURS,
    )

    data class FeedResult(
        val ics: String,
        val eventCount: Int,
        val firstDate: String?,
        val lastDate: String?,
        /** 不含目录的安全文件名。订阅源上传应使用 [webDavPath]。 */
        val fileName: String,
        /**
         * 相对于 WebDAV basePath 的路径，固定放在 schedules 子目录下，例如 "schedules/<文件名>"。
         */
        val webDavPath: String,
        val refreshInterval: String,
        val refreshHours: Int,
        val warnings: List<String>,
        /** 非空表示本次未生成有效订阅源。 */
        val error: String? = null,
    ) {
        val isValid: Boolean get() = error == null
    }

    /** 按指定周次区间生成订阅 .ics 及元数据。 */
    fun buildFeed(request: FeedRequest, now: Instant = Instant.now()): FeedResult {
        // Each precondition below returns an error result instead of throwing, so callers must
        // check isValid.
        val firstMonday = ScheduleCalendar.parseFirstMonday(request.semesterStart)
            ?: return failure(request, "学期开学日期未设置，无法生成订阅源")
        if (request.range.weekCount <= 0) {
            return failure(request, "周次区间无效：${request.range.firstWeek}-${request.range.lastWeek}")
        }
        if (request.courses.isEmpty()) return failure(request, "当前学期没有课程，无法生成订阅源")

        // If two slots share a number, associateBy keeps the last one.
        val slotByNumber = request.slots.associateBy { it.number }
        val warnings = mutableListOf<String>()
        val events = mutableListOf<FeedEvent>()

        // Example: firstWeek 3 with weekCount 2 starts two weeks after firstMonday and ends 13
        // days later, covering 14 consecutive days.
        val firstDate = firstMonday.plusWeeks((request.range.firstWeek - 1).toLong())
        val lastDate = firstDate.plusDays(request.range.weekCount.toLong() * 7L - 1L)
        // Holds yyyy-MM-dd strings, so sorting them lexically also sorts them by date.
        val activeDates = mutableSetOf<String>()
        var date = firstDate
        while (!date.isAfter(lastDate)) {
            activeDates += date.toString()
            date = date.plusDays(1)
        }

        // When several adjustments share a date, the last one in the list wins.
        val adjustmentByDate = request.adjustments.associateBy { it.date }
        // Only makeups that fall inside the range suppress their source date; a makeup outside the
        // range leaves its source day taught as usual.
        val makeupSources = request.adjustments
            .filter { it.kind == AdjustmentKind.MAKEUP && it.sourceDate != null && it.date in activeDates }
            .mapNotNull { it.sourceDate }
            .toSet()
        val skippedDates = mutableListOf<String>()

        for (dateKey in activeDates.sorted()) {
            val teachingDate = LocalDate.parse(dateKey)
            val adjustment = adjustmentByDate[dateKey]
            // sourceDate decides the weekday and week used to select courses, while teachingDate
            // is where events are placed. For example, a MAKEUP on a Sunday whose sourceDate is
            // the previous Friday puts Friday's courses on Sunday; that Friday, if it has no
            // adjustment of its own, is skipped.
            val sourceDate = when {
                adjustment == null -> {
                    if (dateKey in makeupSources) {
                        skippedDates += "$dateKey（已调休到其它日期）"
                        continue
                    }
                    teachingDate
                }
                adjustment.kind == AdjustmentKind.NO_CLASS -> {
                    skippedDates += "$dateKey（放假）"; continue
                }
                else -> {
                    // A missing or unparsable source date only adds a warning, and the day is
                    // skipped.
                    val referenceDate = adjustment.sourceDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    if (referenceDate == null) {
                        warnings += "$dateKey 的调休没有填写原课程日期，已跳过"; continue
                    }
                    referenceDate
                }
            }

            // The week is derived from sourceDate, so makeups filter courses and report
            // X-AHUT-WEEK by the source day's week; dates the calendar cannot place are dropped
            // without a warning.
            val week = ScheduleCalendar.scheduleWeekForDateOrNull(
                sourceDate,
                request.semesterStart,
                request.totalWeeks,
            ) ?: continue
            // ISO numbering, Monday 1 through Sunday 7, compared against Course.day.
            val day = sourceDate.dayOfWeek.value
            val courses = request.courses.filter { it.day == day && week in it.weeks }
            for (course in courses) {
                // Sections 3–4 run from slot 3's start time to slot 4's end time.
                val startSlot = slotByNumber[course.startSection]
                val endSlot = slotByNumber[course.endSection]
                if (startSlot == null || endSlot == null) {
                    warnings += "「${course.name}」的节次没有对应的作息时间，已跳过"
                    continue
                }
                // Parsed with LocalTime.parse, for example "08:00"; any other format becomes a
                // warning for that course.
                val start = runCatching { LocalTime.parse(startSlot.startTime) }.getOrNull()
                val end = runCatching { LocalTime.parse(endSlot.endTime) }.getOrNull()
                if (start == null || end == null) {
                    warnings += "「${course.name}」的作息时间格式不正确，已跳过"
                    continue
                }

                // Placed on teachingDate; the field named teachingDate receives the source date.
                events += FeedEvent(
                    date = teachingDate,
                    start = teachingDate.atTime(start),
                    end = teachingDate.atTime(end),
                    course = course,
                    week = week,
                    teachingDate = sourceDate,
                    adjustmentName = adjustment?.name,
                )
            }
        }

        // Folds the skipped days into one warning that names at most three of them, so five
        // skipped dates read as "5 天…（a、b、c 等）".
        if (skippedDates.isNotEmpty()) {
            warnings += skippedDates.size.toString() + " 天因放假或调休没有课程（" +
                skippedDates.take(3).joinToString("、") + (if (skippedDates.size > 3) " 等" else "") + "）"
        }

        if (events.isEmpty()) warnings += "所选周次区间内没有课程事件"

        // Sorting by date, then start time, then name keeps the output order stable for identical
        // input.
        val sorted = events.sortedWith(compareBy({ it.date }, { it.start }, { it.course.name }))
        // now feeds only DTSTAMP, and every event shares the same stamp.
        val dtStamp = UTC_STAMP.format(now)
        val refreshInterval = refreshInterval(request.refreshHours)
        // Every line goes through the private appendLine below, which ends it with CRLF.
        val text = buildString {
            appendLine("BEGIN:VCALENDAR")
            appendLine("VERSION:2.0")
            appendLine("PRODID:-//AHUT Schedule//Subscription Feed//CN")
            appendLine("CALSCALE:GREGORIAN")
            appendLine("METHOD:PUBLISH")
            appendLine("X-WR-CALNAME:${escapeText(request.calendarName)}")

            // —— 元数据 ——
            appendLine("X-AHUT-SCHEMA:1")
            // Written without escaping, exactly as supplied in the request.
            appendLine("X-AHUT-TERM-START:${request.semesterStart}")
            appendLine("X-AHUT-TOTAL-WEEKS:${request.totalWeeks}")
            // Periods are listed in number order with their times copied as stored.
            request.slots.sortedBy { it.number }.forEach { slot ->
                appendLine("X-AHUT-PERIOD:${slot.number},${slot.startTime},${slot.endTime}")
            }
            // The same clamped duration appears in both REFRESH-INTERVAL and X-PUBLISHED-TTL.
            appendLine("REFRESH-INTERVAL;VALUE=DURATION:$refreshInterval")
            appendLine("X-PUBLISHED-TTL:$refreshInterval")

            // —— 事件（稳定 UID = 课程 id + 上课日 + 起始节）——
            for (event in sorted) {
                appendLine("BEGIN:VEVENT")
                appendLine("UID:${event.uid()}")
                appendLine("DTSTAMP:$dtStamp")
                appendLine("DTSTART;TZID=$TZ:${event.start.format(COMPACT_DATETIME)}")
                appendLine("DTEND;TZID=$TZ:${event.end.format(COMPACT_DATETIME)}")
                appendLine("SUMMARY:${escapeText(event.course.name.ifBlank { "未命名课程" })}")
                // LOCATION is written only when the position is non-empty.
                if (event.course.position.isNotEmpty()) appendLine("LOCATION:${escapeText(event.course.position)}")
                appendLine("DESCRIPTION:${escapeText(event.description())}")
                appendLine("X-AHUT-WEEK:${event.week}")
                appendLine("END:VEVENT")
            }
            appendLine("END:VCALENDAR")
        }

        // Taken from the emitted events, so both are null when there are none even though the
        // result stays valid.
        val first = sorted.firstOrNull()?.date?.toString()
        val last = sorted.lastOrNull()?.date?.toString()
        // With no events, the semester start string stands in for the first date in the file name.
        val safeFileName = sanitizeFileName("${request.calendarName}-${first ?: request.semesterStart}.ics")
        return FeedResult(
            ics = text,
            eventCount = sorted.size,
            firstDate = first,
            lastDate = last,
            fileName = safeFileName,
            webDavPath = sanitizePath(listOf("schedules", safeFileName)),
            refreshInterval = refreshInterval,
            refreshHours = request.refreshHours,
            warnings = warnings,
        )
    }

    /** 把已解析好的课程表导出成标准 .ics，不限于某一周。 */
    fun standardIcs(
        courses: List<Course>,
        slots: List<TimeSlot>,
        semesterStart: String,
        totalWeeks: Int,
        calendarName: String = "我的课表",
    ): String = IcsCodec.export(
        courses = courses,
        slots = slots,
        semesterStart = semesterStart,
        calendarName = calendarName,
        totalWeeks = totalWeeks,
    )

    /** 把任意名称清洗成安全的文件名（去掉 / \ : 等路径与文件系统敏感字符）。 */
    fun sanitizeFileName(raw: String): String {
        // Example: "a/b:c .ics" becomes "a_b_c_.ics"; runs of '_' collapse to one, and '_', '.'
        // and ' ' are stripped only from the ends.
        val cleaned = raw.trim()
            .map { ch -> if (ch in ILLEGAL_NAME_CHARS || ch.isISOControl() || ch.isWhitespace()) '_' else ch }
            .joinToString("")
            .replace(Regex("_+"), "_")
            .trim('_', '.', ' ')
        // A name made entirely of stripped characters becomes "untitled".
        val base = cleaned.ifEmpty { "untitled" }
        val safe = if (base == "." || base == "..") "untitled" else base
        // Truncation to 100 characters can cut off the ".ics" suffix of a long name.
        return safe.take(MAX_NAME_LENGTH)
    }

    /** 清洗相对路径各段，拒绝目录穿越，供 WebDAV 子目录使用。 */
    fun sanitizePath(segments: List<String>): String =
        segments
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "." && it != ".." }
            .map(::sanitizeFileName)
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("/")
            .orEmpty()

    /** 把小时数限制在 1..168 内，生成 DURATION 值。 */
    fun refreshInterval(hours: Int): String = "PT${hours.coerceIn(1, 168)}H"

    /**
     * date is the calendar day the event appears on; week and teachingDate come from the source
     * date whose timetable was used.
     */
    private data class FeedEvent(
        val date: LocalDate,
        val start: LocalDateTime,
        val end: LocalDateTime,
        val course: Course,
        val week: Int,
        val teachingDate: LocalDate,
        val adjustmentName: String?,
    ) {
        /** 稳定 UID：课程 id + 实际上课日 + 起始节。重导同一课不会变。 */
        fun uid(): String {
            // Example: id "CS 101/A" becomes "CS_101_A", and an empty id becomes "course".
            val safeId = course.id.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "course" }
            // Yields, for example, "ahut-feed-CS_101_A-<yyyyMMdd>-3@ahut", which stays the same
            // when the same input is exported again.
            return "ahut-feed-$safeId-${date.format(COMPACT_DATE)}-${course.startSection}@ahut"
        }

        /**
         * Parts are joined with newlines, which escapeText later turns into literal \n sequences.
         */
        fun description(): String {
            val parts = mutableListOf<String>()
            if (course.teacher.isNotEmpty()) parts += "教师：${course.teacher}"
            parts += "周次：第${week}周"
            if (!course.remark.isNullOrEmpty()) parts += "备注：${course.remark}"
            adjustmentName?.let { parts += "调休：$it" }
            return parts.joinToString("\n")
        }
    }

    /**
     * Used only as the TZID label on DTSTART and DTEND.
     */
    private const val TZ = "Asia/Shanghai"
    private val COMPACT_DATE: DateTimeFormatter = DateTimeFormatter.BASIC_ISO_DATE // yyyyMMdd
    private val COMPACT_DATETIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss") // 无 Z，配合 TZID 使用
    /**
     * Formats the Instant in UTC, producing a trailing Z.
     */
    private val UTC_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    private val ILLEGAL_NAME_CHARS = charArrayOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')

    // 以 CRLF 结尾写入一行（iCalendar 要求）。
    private fun StringBuilder.appendLine(line: String) {
        append(line).append("\r\n")
    }

    /**
     * Like the success path, both fileName and webDavPath are passed through the sanitizers, and
     * warnings stay empty.
     */
    private fun failure(request: FeedRequest, message: String): FeedResult = FeedResult(
        ics = "",
        eventCount = 0,
        firstDate = null,
        lastDate = null,
        fileName = sanitizeFileName("${request.calendarName}.ics"),
        webDavPath = sanitizePath(listOf("schedules", "${request.calendarName}.ics")),
        refreshInterval = refreshInterval(request.refreshHours),
        refreshHours = request.refreshHours,
        warnings = emptyList(),
        error = message,
    )

    /**
     * Backslashes are escaped first so the escapes added later are not doubled, and CRLF is
     * replaced before a lone LF so that no carriage return is left behind.
     */
    private fun escapeText(value: String): String = value
        .replace("\\", "\\\\")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace(",", "\\,")
        .replace(";", "\\;")
}
