package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * SDCT1 分享口令：纯文本的课表（课程 + 作息 + 总周数），可复制进聊天再在「导入课表 → SDCT1 口令」还原。
 *
 * ```
 * SDCT1
 * T=18
 * P=1,08:00-08:45;2,08:55-09:40
 * C=高等数学|王老师|3-201|1|1-2|1-16|-|-|-|备注
 * ```
 * 课程行依次为 名称|教师|地点|星期|节次|周次|单双周|总周数|时长|备注，至少 6 段，缺的用 - 占位。
 */
object ShareCode {

    const val SDCT1_HEADER = "SDCT1"

    data class ParsedExternalCourse(
        val name: String,
        val teacher: String,
        val position: String,
        val day: Int,
        val startSection: Int,
        val endSection: Int,
        val weeks: List<Int>,
        val remark: String? = null,
    )

    data class ParsedTimeSlot(val number: Int, val startTime: String, val endTime: String)

    data class ParsedExternalSchedule(
        val courses: List<ParsedExternalCourse>,
        val totalWeeks: Int? = null,
        val timeSlots: List<ParsedTimeSlot>? = null,
        val warnings: List<String> = emptyList(),
    )

    private val clock = Regex("^([01]?\\d|2[0-3]):[0-5]\\d$")

    /** 去掉 Markdown 代码围栏（```lang … ```）与首尾空白。 */
    fun stripCodeFence(text: String): String {
        var t = text.trim()
        if (t.startsWith("```")) {
            t = t.substringAfter('\n', "")
            if (t.trimEnd().endsWith("```")) t = t.trimEnd().removeSuffix("```")
        }
        return t.trim()
    }

    /** 首个非空行是 SDCT1 口令头。 */
    fun isSdct1(text: String): Boolean =
        stripCodeFence(text).lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?.equals(SDCT1_HEADER, ignoreCase = true) == true

    /** 由课程、作息与总周数生成口令；课程按星期、节次排序。 */
    fun buildSdct1(courses: List<Course>, slots: List<TimeSlot>, totalWeeks: Int): String = buildString {
        append(SDCT1_HEADER).append('\n')
        append("T=").append(totalWeeks.coerceIn(1, 60)).append('\n')
        val periods = slots.filter { it.number > 0 }.distinctBy { it.number }.sortedBy { it.number }
        append("P=").append(periods.joinToString(";") { "${it.number},${it.startTime}-${it.endTime}" }).append('\n')
        courses.sortedWith(compareBy({ it.day }, { it.startSection }, { it.name })).forEach { c ->
            append("C=")
            append(listOf(
                field(c.name), field(c.teacher), field(c.position), c.day.toString(),
                "${c.startSection}-${c.endSection}", field(formatWeeks(c.weeks)), "-", "-", "-", field(c.remark),
            ).joinToString("|"))
            append('\n')
        }
    }.trimEnd()

    /**
     * 解析 SDCT1 口令；不是口令时返回 null。能读出的课程都会返回，读不出的行写进 warnings。
     */
    fun parseExternal(text: String): ParsedExternalSchedule? {
        if (!isSdct1(text)) return null
        val lines = stripCodeFence(text).lines().map { it.trim() }.filter { it.isNotEmpty() }.drop(1)
        var totalWeeks: Int? = null
        val slots = mutableListOf<ParsedTimeSlot>()
        val courses = mutableListOf<ParsedExternalCourse>()
        val warnings = mutableListOf<String>()
        for (line in lines) {
            val key = line.substringBefore('=').trim().uppercase()
            val body = line.substringAfter('=', "").trim()
            when {
                !line.contains('=') -> warnings += "无法识别的行：${line.take(40)}"
                key == "T" -> body.toIntOrNull()?.takeIf { it in 1..60 }?.let { totalWeeks = it }
                    ?: run { warnings += "总周数无法识别：T=$body" }
                key == "P" -> body.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
                    val number = entry.substringBefore(',').trim().toIntOrNull()
                    val range = entry.substringAfter(',', "")
                    val start = range.substringBefore('-').trim()
                    val end = range.substringAfter('-', "").trim()
                    if (number == null || number < 1 || !clock.matches(start) || !clock.matches(end)) {
                        warnings += "节次时间无法识别：$entry"
                    } else {
                        slots += ParsedTimeSlot(number, pad(start), pad(end))
                    }
                }
                key == "C" -> readCourse(body, courses.size + 1, totalWeeks)
                    .onSuccess { courses += it }
                    .onFailure { warnings += it.message.orEmpty() }
                else -> warnings += "无法识别的行：${line.take(40)}"
            }
        }
        if (courses.isEmpty()) warnings += "口令里没有可导入的课程"
        return ParsedExternalSchedule(
            courses = mergeCourses(courses),
            totalWeeks = totalWeeks,
            timeSlots = slots.distinctBy { it.number }.sortedBy { it.number }.ifEmpty { null },
            warnings = warnings,
        )
    }

    private fun readCourse(body: String, row: Int, totalWeeks: Int?): Result<ParsedExternalCourse> = runCatching {
        val parts = body.split('|').map { it.trim() }
        require(parts.size >= 6) { "第 $row 门课程字段不足（至少 6 段：名称|教师|地点|星期|节次|周次），实际 ${parts.size} 段" }
        fun part(i: Int) = parts.getOrNull(i)?.takeIf { it.isNotEmpty() && it != "-" }
        val name = requireNotNull(part(0)) { "第 $row 门课程缺少名称" }
        val day = part(3)?.let { parseDay(it) }
        require(day != null) { "第 $row 门课程「$name」星期无法识别：${parts[3]}" }
        val sections = part(4)?.let { expandSections(it) }
        require(sections != null) { "第 $row 门课程「$name」节次无法识别：${parts[4]}" }
        var weeks = part(5)?.let { parseWeeks(it) }.orEmpty()
        if (weeks.isEmpty()) weeks = (1..(part(7)?.toIntOrNull() ?: totalWeeks ?: 20)).toList()
        when (part(6)?.lowercase()) {
            "单", "单周", "odd" -> weeks = weeks.filter { it % 2 == 1 }
            "双", "双周", "even" -> weeks = weeks.filter { it % 2 == 0 }
        }
        ParsedExternalCourse(
            name = name, teacher = part(1).orEmpty(), position = part(2).orEmpty(), day = day,
            startSection = sections.first, endSection = sections.second, weeks = weeks, remark = part(9),
        )
    }

    /** 节次表达式 "1-2" / "3" / "1,2,3" / "第3-4节" → 起止节；读不出为 null。 */
    fun expandSections(text: String): Pair<Int, Int>? {
        val numbers = Regex("\\d+").findAll(text).mapNotNull { it.value.toIntOrNull() }.filter { it in 1..30 }.toList()
        if (numbers.isEmpty()) return null
        return numbers.min() to numbers.max()
    }

    /** 相同课程、教师、地点、星期与节次的行合并为一门，周次取并集。 */
    fun mergeCourses(courses: List<ParsedExternalCourse>): List<ParsedExternalCourse> =
        courses.groupBy { listOf(it.name, it.teacher, it.position, it.day, it.startSection, it.endSection) }
            .values.map { group ->
                group.first().copy(
                    weeks = group.flatMap { it.weeks }.distinct().sorted(),
                    remark = group.firstNotNullOfOrNull { it.remark },
                )
            }

    fun toTimeSlots(slots: List<ParsedTimeSlot>): List<TimeSlot> =
        slots.map { TimeSlot(it.number, it.startTime, it.endTime, "第${it.number}节") }

    /** 周次列表压成 "1-8,10,12-16"。 */
    fun formatWeeks(weeks: List<Int>): String {
        val sorted = weeks.filter { it > 0 }.distinct().sorted()
        if (sorted.isEmpty()) return ""
        val parts = mutableListOf<String>()
        var start = sorted[0]
        var prev = start
        for (w in sorted.drop(1) + Int.MIN_VALUE) {
            if (w == prev + 1) { prev = w; continue }
            parts += if (start == prev) "$start" else "$start-$prev"
            start = w
            prev = w
        }
        return parts.joinToString(",")
    }

    /** "1-8,10,12-16" / "1-16单" → 周次列表。 */
    fun parseWeeks(text: String): List<Int> {
        val odd = text.contains('单')
        val even = text.contains('双')
        val weeks = sortedSetOf<Int>()
        text.split(',', '，', ';', ' ').forEach { token ->
            val n = Regex("\\d+").findAll(token).map { it.value.toInt() }.toList()
            when (n.size) {
                0 -> Unit
                1 -> weeks += n[0]
                else -> (minOf(n[0], n[1])..maxOf(n[0], n[1])).forEach { weeks += it }
            }
        }
        return weeks.filter { it in 1..60 && !(odd && it % 2 == 0) && !(even && it % 2 == 1) }
    }

    private val cnDays = listOf("一", "二", "三", "四", "五", "六", "日")

    private fun parseDay(text: String): Int? {
        text.toIntOrNull()?.let { return it.takeIf { d -> d in 1..7 } }
        if (text.endsWith("天")) return 7
        val i = cnDays.indexOfFirst { text.endsWith(it) }
        return if (i >= 0) i + 1 else null
    }

    private fun pad(clockText: String) = if (clockText.length == 4) "0$clockText" else clockText

    private fun field(value: String?): String =
        value?.replace('|', ' ')?.replace('\n', ' ')?.replace('\r', ' ')?.trim().orEmpty().ifEmpty { "-" }
}
