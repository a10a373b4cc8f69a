/*
 * Converts between the SDCT1 text token and an ImportDraft, in both directions. parse finds the
 * header line, then reads T= (total weeks), P= (period clock times) and C= (course) lines in
 * order, skips # lines and rejects any other line; each C= line goes through readCourseLine and
 * placeholder. build writes the same line layout back and passes values through field so that they
 * survive a later parse. buildFromShareCode hands the work to ShareCode.buildSdct1.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.ShareCode
import com.cyrovio.schedule.core.domain.BigSectionPlan
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 统一课表导入令牌：把文本口令解析为导入草稿，或把导入草稿渲染回口令文本。
 */
object ImportToken {

    /** 口令头。 */
    const val HEADER = "SDCT1"

    /**
     * 解析为课表导入候选。[strict] 为 true 时星期、节次、周次与单双周走严格解析，
     * 节次表中有无法识别的条目时整体拦截。[base] 提供缺省的总周数、学期起始日期、学期与大节方案。
     * @throws IllegalStateException 口令无法解析时，消息用户可见。
     */
    fun parse(text: String, source: ImportSource, base: ImportBaseConfig, strict: Boolean): ImportDraft {
        val t = ShareCode.stripCodeFence(text)
        val lines = t.split(Regex("\\r?\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        // Lines before the header are ignored. The header matches case-insensitively when it
        // stands alone, but with trailing text only when it begins with the exact uppercase SDCT1
        // followed by a space.
        val headIdx = lines.indexOfFirst { it.equals(HEADER, ignoreCase = true) || it.startsWith("$HEADER ") }
        check(headIdx >= 0) { "不是导入口令：首行应为 $HEADER" }

        var totalWeeksOverride: Int? = null
        val periods = mutableListOf<ImportPeriod>()
        var malformedP = false
        val courses = mutableListOf<ImportCourse>()

        var cIndex = 0
        lines.drop(headIdx + 1).forEach { line ->
            when {
                line.startsWith("T=", ignoreCase = true) -> {
                    val n = line.substringAfter('=').trim().toIntOrNull()
                    check(n != null) { "总周数无法识别：T=${line.substringAfter('=').trim()}" }
                    totalWeeksOverride = n
                }
                // 此类行不参与解析，直接跳过
                line.startsWith("#", ignoreCase = true) -> {}
                line.startsWith("P=", ignoreCase = true) -> {
                    line.substringAfter('=').split(*charArrayOf(';')).forEach { raw ->
                        val entry = raw.trim()
                        if (entry.isEmpty()) return@forEach
                        // Example: "1, 08:00-08:45" gives number 1, start "08:00" and end "08:45".
                        // The start group stops at the first hyphen, and isClock accepts one-digit
                        // hours such as 8:00 but rejects 24:00.
                        val m = Regex("^(\\d{1,2})\\s*,\\s*([^-]+)-(.+)$").find(entry)
                        val s = m?.groupValues?.get(2)?.trim().orEmpty()
                        val e = m?.groupValues?.get(3)?.trim().orEmpty()
                        if (m == null || !isClock(s) || !isClock(e)) {
                            // A bad entry is only flagged and skipped here, so lenient mode drops
                            // it silently while the other entries on the line are kept.
                            malformedP = true
                            return@forEach
                        }
                        periods += ImportPeriod(m.groupValues[1].toInt(), s, e)
                    }
                }
                // A C= line sees only a T= value that appeared above it: courses listed before any
                // T= line fall back to base.totalWeeks, and a later T= line replaces an earlier
                // one.
                line.startsWith("C=", ignoreCase = true) -> {
                    cIndex++
                    courses += readCourseLine(line.substringAfter('='), cIndex, strict, totalWeeksOverride ?: base.totalWeeks, base.bigSectionPlan)
                }
                else -> error("口令里有无法识别的行：" + line.take(40) + "")
            }
        }

        check(periods.isNotEmpty()) { "口令里没有节次时间（P= 行）" }
        // 残缺的节次条目仅在严格模式下整体拦截，宽松模式放行。
        check(!malformedP || !strict) { "节次时间有无法识别的条目（P= 行应为 1,08:00-08:45;2,08:55-09:40）" }
        check(courses.isNotEmpty()) { "口令里没有课程（C= 行）" }

        // distinctBy keeps the first entry listed for each period number, so a repeated number
        // later in the text is discarded.
        val periodsFinal = periods.distinctBy { it.number }.sortedBy { it.number }
        return ImportDraft(
            source = source,
            courses = courses,
            periods = periodsFinal,
            totalWeeks = totalWeeksOverride ?: base.totalWeeks,
            semesterStart = base.semesterStart,
            term = base.term,
        )
    }

    /**
     * 读一条课程行（body 为 `=` 之后的部分），按 `|` 分段，至少 6 段：名称|教师|地点|星期|节次|周次，
     * 其后依次为可选的单双周、总周数、时长与备注。[fallbackTotalWeeks] 供宽松模式解析周次时使用。
     */
    private fun readCourseLine(body: String, row: Int, precise: Boolean, fallbackTotalWeeks: Int, bigPlan: BigSectionPlan? = null): ImportCourse {
        // Segments past the tenth are ignored. Because the count check runs before any field is
        // read, getOrNull only matters for the four optional segments.
        val parts = body.split('|').map { it.trim() }
        check(parts.size >= 6) { "第 " + row + " 门课程 字段不足（至少 6 段：名称|教师|地点|星期|节次|周次，缺的用 - 占位），实际只有 " + parts.size + " 段" }

        val name = placeholder(parts.getOrNull(0))
        val teacher = placeholder(parts.getOrNull(1))
        val location = placeholder(parts.getOrNull(2))
        val weekdayRaw = placeholder(parts.getOrNull(3))
        val sectionRaw = placeholder(parts.getOrNull(4))
        val weeksRaw = placeholder(parts.getOrNull(5))
        // 第 7 段起为可选字段，缺省时取默认值。
        val weekTypeRaw = placeholder(parts.getOrNull(6))
        val totalWeeksRaw = placeholder(parts.getOrNull(7))
        val periodDurationRaw = placeholder(parts.getOrNull(8))
        val note = placeholder(parts.getOrNull(9))

        // 严格模式走严格解析，否则走宽松解析；无法解析的星期记为 0。
        val weekday = if (precise) ImportWeeks.parseWeekdayStrict(weekdayRaw) else ImportWeeks.parseWeekday(weekdayRaw)
        val sections = if (precise) {
            ImportWeeks.parseSectionExpression(sectionRaw.orEmpty(), strict = true, plan = bigPlan) ?: ShareCode.expandSections(sectionRaw.orEmpty())
        } else {
            ImportWeeks.parseSectionExpression(sectionRaw.orEmpty(), strict = false, plan = bigPlan) ?: ShareCode.expandSections(sectionRaw.orEmpty())
        }
        val weeks = if (precise) ImportWeeks.parseExpressionStrict(weeksRaw.orEmpty()) else ImportWeeks.parseExpression(weeksRaw.orEmpty(), fallbackTotalWeeks)
        // parseStrict ignores its receiver, so ALL is used here only to call it. Text that strict
        // parsing rejects still falls back to ALL rather than failing.
        val weekType = if (precise) ImportWeekParity.ALL.parseStrict(weekTypeRaw) ?: ImportWeekParity.ALL else ImportWeekParity.ALL.parseLenient(weekTypeRaw)
        // A first segment that is blank, "-" or "—" becomes null in placeholder, so such a course
        // line rejects the whole token.
        checkNotNull(name) { "第 " + row + " 门课程 name 为空（口令 C= 行首字段必须是课程名）" }

        // 缺失的教师/地点记为空串，节次无法解析时起止记为 0。
        return ImportCourse(
            name = name,
            teacher = teacher.orEmpty(),
            position = location.orEmpty(),
            day = weekday ?: 0,
            startSection = sections?.first ?: 0,
            endSection = sections?.second ?: 0,
            weeks = weeks,
            parity = weekType,
            totalWeeks = totalWeeksRaw,
            periodDuration = periodDurationRaw,
            note = note,
        )
    }

    /** 去掉首尾空白；空串与占位符视为未填，返回 null。 */
    private fun placeholder(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        // Both a hyphen and an em dash count as unfilled. field writes "-" for missing values, so
        // build output reads back here as null.
        if (s.isEmpty() || s == "-" || s == "—") return null
        return s
    }

    private fun isClock(s: String) = Regex("^([01]?\\d|2[0-3]):[0-5]\\d$").matches(s.trim())

    /**
     * 把 [draft] 渲染成导入口令文本；节次写成单个区间，周次写成区间表达式。
     */
    fun build(draft: ImportDraft): String = buildString {
        // 只输出编号为正的节次，按编号去重并排序。
        val periodList = draft.periods.filter { it.number > 0 }.distinctBy { it.number }.sortedBy { it.number }
        val periodStr = periodList.joinToString(";") { "${it.number},${it.startTime}-${it.endTime}" }
        // Total weeks are clamped on output; for example, 0 is written as T=1 and 80 as T=60.
        append("$HEADER\nT=").append(draft.totalWeeks.coerceIn(1, 60)).append("\nP=")
        append(periodStr).append('\n')
        // Courses are ordered by weekday, then start section, then name, so the output does not
        // depend on the draft's list order. trimEnd later removes the newline after the last
        // course.
        draft.courses.sortedWith(compareBy({ it.day }, { it.startSection }, { it.name })).forEach { c ->
            append("C=")
                .append(field(c.name)).append('|')
                .append(field(c.teacher)).append('|')
                .append(field(c.position)).append('|')
                .append(c.day).append('|')
                // 节次写成单个区间（起始节-结束节）。
                .append(ImportWeeks.formatRanges(listOf(c.startSection, c.endSection))).append('|')
                .append(ImportWeeks.formatRanges(c.weeks)).append('|')
                .append(c.parity.token).append('|')
                .append(field(c.totalWeeks)).append('|')
                .append(field(c.periodDuration)).append('|')
                .append(field(c.note))
                .append('\n')
        }
    }.trimEnd(*charArrayOf('\n'))

    /** 用 [ShareCode.buildSdct1] 由课程、时间段与总周数生成文本。 */
    fun buildFromShareCode(courses: List<Course>, slots: List<TimeSlot>, totalWeeks: Int): String =
        ShareCode.buildSdct1(courses, slots, totalWeeks)

    /**
     * Replaces | and line breaks with spaces so that a value cannot split a segment or a line when
     * it is parsed again. Null or blank values become "-", which placeholder turns back into null.
     */
    private fun field(value: String?): String =
        value?.replace('|', ' ')?.replace('\n', ' ')?.replace('\r', ' ')?.trim().orEmpty().ifEmpty { "-" }
}
