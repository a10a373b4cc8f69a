package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * 课表与 iCalendar（.ics）互转。
 *
 * 导出：每门课每个上课周一个 VEVENT，VCALENDAR 头写 `X-AHUT-*` 元数据（开学日、总周数、作息），
 * 事件上写 `X-AHUT-SECTIONS`/`X-AHUT-WEEK`/`X-AHUT-TEACHER`，再导入时按元数据还原同样的课程。
 * 导入：也读其他日历导出的事件（含每周重复的 RRULE），按开学日换算周次、按作息把时间对到节次。
 */
object IcsCodec {

    class Result(
        val courses: List<JwApi.ImportedCourse>,
        val warnings: List<String> = emptyList(),
        val semesterStart: String? = null,
        val totalWeeks: Int? = null,
        val timeSlots: List<TimeSlot>? = null,
    )

    private const val TZ = "Asia/Shanghai"
    private val zone: ZoneId = ZoneId.of(TZ)
    private val compactDateTime = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    private val compactDate = DateTimeFormatter.BASIC_ISO_DATE
    private val utcStamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)

    fun export(
        courses: List<Course>,
        slots: List<TimeSlot>,
        semesterStart: String,
        calendarName: String,
        totalWeeks: Int,
    ): String {
        val firstMonday = parseDate(semesterStart)?.let { mondayOf(it) } ?: mondayOf(LocalDate.now())
        val slotByNumber = slots.associateBy { it.number }
        val stamp = utcStamp.format(Instant.now())
        return buildString {
            line("BEGIN:VCALENDAR")
            line("VERSION:2.0")
            line("PRODID:-//AHUT Schedule//Export//CN")
            line("CALSCALE:GREGORIAN")
            line("METHOD:PUBLISH")
            line("X-WR-CALNAME:${escape(calendarName)}")
            line("X-WR-TIMEZONE:$TZ")
            line("X-AHUT-SCHEMA:1")
            line("X-AHUT-TERM-START:${firstMonday}")
            line("X-AHUT-TOTAL-WEEKS:$totalWeeks")
            slots.sortedBy { it.number }.forEach { line("X-AHUT-PERIOD:${it.number},${it.startTime},${it.endTime}") }
            courses.sortedWith(compareBy({ it.day }, { it.startSection }, { it.name })).forEach { c ->
                val start = clockOf(slotByNumber[c.startSection]?.startTime) ?: fallbackStart(c.startSection)
                val end = clockOf(slotByNumber[c.endSection]?.endTime) ?: fallbackStart(c.endSection).plusMinutes(45)
                c.weeks.filter { it >= 1 }.distinct().sorted().forEach { week ->
                    val date = firstMonday.plusWeeks(week - 1L).plusDays(c.day.coerceIn(1, 7) - 1L)
                    line("BEGIN:VEVENT")
                    line("UID:ahut-${c.id.replace(Regex("[^A-Za-z0-9_-]"), "_")}-w$week@ahut")
                    line("DTSTAMP:$stamp")
                    line("DTSTART;TZID=$TZ:${date.atTime(start).format(compactDateTime)}")
                    line("DTEND;TZID=$TZ:${date.atTime(end).format(compactDateTime)}")
                    line("SUMMARY:${escape(c.name)}")
                    if (c.position.isNotEmpty()) line("LOCATION:${escape(c.position)}")
                    line("DESCRIPTION:${escape(description(c, week))}")
                    line("X-AHUT-SECTIONS:${c.startSection}-${c.endSection}")
                    line("X-AHUT-WEEK:$week")
                    if (c.teacher.isNotEmpty()) line("X-AHUT-TEACHER:${escape(c.teacher)}")
                    line("END:VEVENT")
                }
            }
            line("END:VCALENDAR")
        }
    }

    /** 开学日：`X-AHUT-TERM-START`，否则最早事件所在周的周一（yyyy-MM-dd）；都没有时为 null。 */
    fun inferSemesterStart(text: String): String? {
        val props = unfold(text)
        props.firstOrNull { it.name == "X-AHUT-TERM-START" }?.let { p -> parseDate(p.value)?.let { return it.toString() } }
        return props.filter { it.name == "DTSTART" }.mapNotNull { parseDateTime(it)?.toLocalDate() }
            .minOrNull()?.let { mondayOf(it).toString() }
    }

    /**
     * 解析 .ics。[slots] 在文件没带作息时用来把时间对到节次；[semesterStart] 在文件没带开学日时用来换算周次。
     */
    fun parse(text: String, slots: List<TimeSlot>, semesterStart: String?): Result {
        val props = unfold(text)
        val warnings = mutableListOf<String>()
        val metaStart = props.firstOrNull { it.name == "X-AHUT-TERM-START" }?.let { parseDate(it.value) }
        val metaWeeks = props.firstOrNull { it.name == "X-AHUT-TOTAL-WEEKS" }?.value?.trim()?.toIntOrNull()
        val metaSlots = props.filter { it.name == "X-AHUT-PERIOD" }.mapNotNull { p ->
            val parts = p.value.split(',').map { it.trim() }
            val n = parts.getOrNull(0)?.toIntOrNull()
            if (n == null || clockOf(parts.getOrNull(1)) == null || clockOf(parts.getOrNull(2)) == null) null
            else TimeSlot(n, parts[1], parts[2], "第${n}节")
        }.distinctBy { it.number }.sortedBy { it.number }
        val events = events(props)
        if (events.isEmpty()) {
            return Result(emptyList(), listOf("ICS 里没有课程事件"), metaStart?.toString() ?: semesterStart, metaWeeks, metaSlots.ifEmpty { null })
        }
        val startDate = metaStart ?: parseDate(semesterStart) ?: parseDate(inferSemesterStart(text))
        val firstMonday = startDate?.let { mondayOf(it) }
        val useSlots = metaSlots.ifEmpty { slots }

        data class Key(val name: String, val position: String, val teacher: String, val day: Int, val start: Int, val end: Int)
        val weeksByKey = LinkedHashMap<Key, MutableSet<Int>>()
        var beforeTerm = 0
        var unmatched = 0
        for (ev in events) {
            val start = ev.start ?: continue
            val name = ev.summary.trim()
            if (name.isEmpty()) continue
            val sections = ev.sections ?: matchSections(start.toLocalTime(), (ev.end ?: start.plusMinutes(45)).toLocalTime(), useSlots)
            if (sections == null) {
                unmatched++
                continue
            }
            for (date in occurrences(ev)) {
                val week = ev.week ?: firstMonday?.let { (ChronoUnit.DAYS.between(it, date).let { d -> Math.floorDiv(d, 7L) } + 1).toInt() }
                if (week == null || week < 1) {
                    beforeTerm++
                    continue
                }
                val key = Key(name, ev.location.trim(), ev.teacher.trim(), date.dayOfWeek.value, sections.first, sections.second)
                weeksByKey.getOrPut(key) { sortedSetOf() } += week
            }
        }
        if (unmatched > 0) warnings += "$unmatched 个事件的时间对不上作息节次，已跳过"
        if (beforeTerm > 0) warnings += "$beforeTerm 次课早于开学日，已跳过"
        val courses = weeksByKey.map { (k, weeks) ->
            JwApi.ImportedCourse(k.name, k.position, k.day, k.start, k.end, weeks.toList(), k.teacher)
        }
        if (courses.isEmpty()) warnings += "ICS 里没有可导入的课程"
        return Result(
            courses = courses,
            warnings = warnings,
            semesterStart = firstMonday?.toString(),
            totalWeeks = metaWeeks ?: courses.flatMap { it.weeks }.maxOrNull(),
            timeSlots = metaSlots.ifEmpty { null },
        )
    }

    // ───────────────────────── 解析细节 ─────────────────────────

    private class Prop(val name: String, val params: Map<String, String>, val value: String)

    private class Event(
        val summary: String,
        val location: String,
        val teacher: String,
        val start: LocalDateTime?,
        val end: LocalDateTime?,
        val rrule: Map<String, String>?,
        val exDates: Set<LocalDate>,
        val sections: Pair<Int, Int>?,
        val week: Int?,
    )

    /** 展开折行（以空格或制表符开头的行接上一行），拆成属性。 */
    private fun unfold(text: String): List<Prop> {
        val lines = mutableListOf<String>()
        text.replace("\r\n", "\n").replace('\r', '\n').split('\n').forEach { raw ->
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.lastIndex] = lines.last() + raw.substring(1)
            } else if (raw.isNotBlank()) lines += raw.trimEnd()
        }
        return lines.mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) return@mapNotNull null
            val head = line.substring(0, colon).split(';')
            val params = head.drop(1).mapNotNull { p ->
                val eq = p.indexOf('=')
                if (eq <= 0) null else p.substring(0, eq).uppercase() to p.substring(eq + 1).trim('"')
            }.toMap()
            Prop(head[0].trim().uppercase(), params, line.substring(colon + 1))
        }
    }

    private fun events(props: List<Prop>): List<Event> {
        val out = mutableListOf<Event>()
        var current: MutableList<Prop>? = null
        for (p in props) {
            when {
                p.name == "BEGIN" && p.value.equals("VEVENT", true) -> current = mutableListOf()
                p.name == "END" && p.value.equals("VEVENT", true) -> {
                    current?.let { out += toEvent(it) }
                    current = null
                }
                else -> current?.add(p)
            }
        }
        return out
    }

    private fun toEvent(props: List<Prop>): Event {
        fun value(name: String) = props.firstOrNull { it.name == name }?.value
        val description = unescape(value("DESCRIPTION").orEmpty())
        val teacher = value("X-AHUT-TEACHER")?.let { unescape(it) }
            ?: description.lines().firstOrNull { it.startsWith("教师：") || it.startsWith("老师：") }?.substringAfter('：').orEmpty()
        val sections = value("X-AHUT-SECTIONS")?.let { s ->
            val parts = s.split('-').mapNotNull { it.trim().toIntOrNull() }
            if (parts.isEmpty()) null else parts.min() to parts.max()
        }
        val rrule = value("RRULE")?.split(';')?.mapNotNull { kv ->
            val eq = kv.indexOf('=')
            if (eq <= 0) null else kv.substring(0, eq).uppercase() to kv.substring(eq + 1)
        }?.toMap()
        val exDates = props.filter { it.name == "EXDATE" }.flatMap { p ->
            p.value.split(',').mapNotNull { v -> parseDateTime(Prop("EXDATE", p.params, v))?.toLocalDate() }
        }.toSet()
        return Event(
            summary = unescape(value("SUMMARY").orEmpty()),
            location = unescape(value("LOCATION").orEmpty()),
            teacher = teacher,
            start = props.firstOrNull { it.name == "DTSTART" }?.let { parseDateTime(it) },
            end = props.firstOrNull { it.name == "DTEND" }?.let { parseDateTime(it) },
            rrule = rrule,
            exDates = exDates,
            sections = sections,
            week = value("X-AHUT-WEEK")?.trim()?.toIntOrNull(),
        )
    }

    /** 事件的全部上课日期：单次事件为 DTSTART 当天；RRULE 只展开每周重复（INTERVAL、COUNT、UNTIL）。 */
    private fun occurrences(ev: Event): List<LocalDate> {
        val first = ev.start!!.toLocalDate()
        val rule = ev.rrule
        if (rule == null || rule["FREQ"]?.uppercase() != "WEEKLY") return listOf(first).filter { it !in ev.exDates }
        val interval = rule["INTERVAL"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val count = rule["COUNT"]?.toIntOrNull()
        val until = rule["UNTIL"]?.let { parseDateTime(Prop("UNTIL", emptyMap(), it))?.toLocalDate() }
        val dates = mutableListOf<LocalDate>()
        var d = first
        var n = 0
        while (n < (count ?: 60) && (until == null || !d.isAfter(until))) {
            if (d !in ev.exDates) dates += d
            n++
            d = d.plusWeeks(interval.toLong())
        }
        return dates
    }

    private fun parseDateTime(p: Prop): LocalDateTime? {
        val v = p.value.trim()
        return runCatching {
            when {
                v.length == 8 -> LocalDate.parse(v, compactDate).atStartOfDay()
                v.endsWith("Z") -> LocalDateTime.parse(v.dropLast(1), compactDateTime)
                    .atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDateTime()
                else -> {
                    val local = LocalDateTime.parse(v, compactDateTime)
                    val tz = p.params["TZID"]?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                    if (tz == null || tz == zone) local else local.atZone(tz).withZoneSameInstant(zone).toLocalDateTime()
                }
            }
        }.getOrNull()
    }

    /** 按开始/结束时间找节次：先找时刻相同的节，再找 20 分钟内最近的节。 */
    private fun matchSections(start: LocalTime, end: LocalTime, slots: List<TimeSlot>): Pair<Int, Int>? {
        fun minutes(t: LocalTime) = t.hour * 60 + t.minute
        fun nearest(target: Int, pick: (TimeSlot) -> String): Int? = slots
            .mapNotNull { s -> clockOf(pick(s))?.let { s.number to kotlin.math.abs(minutes(it) - target) } }
            .filter { it.second <= 20 }
            .minByOrNull { it.second }?.first
        val s = nearest(minutes(start)) { it.startTime } ?: return null
        val e = nearest(minutes(end)) { it.endTime } ?: s
        return minOf(s, e) to maxOf(s, e)
    }

    private fun description(c: Course, week: Int): String = buildList {
        if (c.teacher.isNotEmpty()) add("教师：${c.teacher}")
        add("节次：第${c.startSection}-${c.endSection}节")
        add("周次：第${week}周")
        if (!c.remark.isNullOrEmpty()) add("备注：${c.remark}")
    }.joinToString("\n")

    private fun fallbackStart(section: Int): LocalTime = LocalTime.of(8, 0).plusMinutes((section.coerceAtLeast(1) - 1) * 55L)

    private fun clockOf(text: String?): LocalTime? = text?.trim()?.let { t ->
        runCatching { LocalTime.parse(if (t.length == 4) "0$t" else t) }.getOrNull()
    }

    private fun parseDate(text: String?): LocalDate? =
        text?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    private fun mondayOf(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    private fun escape(value: String): String = value
        .replace("\\", "\\\\").replace("\r\n", "\\n").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

    private fun unescape(value: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '\\' && i + 1 < value.length) {
                val n = value[i + 1]
                sb.append(if (n == 'n' || n == 'N') '\n' else n)
                i += 2
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    private fun StringBuilder.line(text: String) {
        append(text).append("\r\n")
    }
}
