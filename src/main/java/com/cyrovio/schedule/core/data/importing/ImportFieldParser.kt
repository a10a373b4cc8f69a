/*
 * Turns one row of raw table cells into a draft course, either through a detected header or
 * through fixed column positions. detectHeader maps header cells to canonical field names with the
 * alias table. fromHeaderRow or fromPositionalRow then collect raw strings and hand them to
 * toCourse, which parses the day, sections, weeks and parity through ImportWeeks and
 * ImportWeekParity. Callers then pass the result to finalize to order the sections and, on the
 * lenient path, fill placeholders. The strict flag runs through every step and turns off the
 * lenient fallbacks; the object holds no mutable state beyond its precompiled patterns and alias
 * list.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.ShareCode
import com.cyrovio.schedule.core.domain.BigSectionPlan

/**
 * 课程表导入的公共字段解析层。
 *
 * 识别到课程名、老师、位置、星期、节次、周次之后的处理收敛在这里，供各解析器共用。
 * 严格（客户端）与宽松（AI 整理）两条路径由 [strict] 区分。
 */
object ImportFieldParser {

    /** 列别名（字段 to 别名），按别名长度降序排列，较长的别名先参与匹配。 */
    private val aliases: List<Pair<String, String>> = listOf(
        "name" to "课程名称", "name" to "课程名", "name" to "课程", "name" to "名称",
        "name" to "name", "name" to "course", "name" to "subject",
        "day" to "星期", "day" to "周几", "day" to "上课星期", "day" to "礼拜",
        "day" to "weekday", "day" to "day",
        "sections" to "节次", "sections" to "上课节次", "sections" to "节", "sections" to "periods", "sections" to "period",
        "weeks" to "周次", "weeks" to "上课周次", "weeks" to "周", "weeks" to "周数",
        "weeks" to "weeks", "weeks" to "week",
        "position" to "地点", "position" to "教室", "position" to "上课地点",
        "position" to "位置", "position" to "room", "position" to "location",
        "teacher" to "教师", "teacher" to "老师", "teacher" to "授课教师",
        "teacher" to "任课教师", "teacher" to "teacher",
        "parity" to "单双周", "parity" to "单双", "parity" to "parity",
        "note" to "备注", "note" to "说明", "note" to "note",
        "note" to "remark",
        "time" to "时间", "time" to "上课时间", "time" to "time"
    ).sortedByDescending { it.second.length }

    /**
     * The lookbehind stops a 周 that directly follows a digit from counting as a weekday, so in
     * "1-16周3节" the text "周3" is not read as a day.
     */
    private val dayTokenPattern = Regex("(?:(?<!\\d)周|星期|礼拜)\\s*[一二三四五六日天1-7]")
    /**
     * Matches an optional 第, a one- or two-digit number or range, then 节 or 大节, such as "第3-4节" or
     * "1~2大节".
     */
    private val sectionTokenPattern = Regex("第?\\s*\\d{1,2}(?:\\s*[-~～—–至到]\\s*\\d{1,2})?\\s*(?:大节|节)")
    /**
     * Matches one or more numbers or ranges joined by commas or 、 and ending in 周, with an
     * optional "(单)" or "(双)" in ASCII parentheses, such as "1-8,10-16周(双)".
     */
    private val weekTokenPattern = Regex("第?\\s*\\d{1,2}(?:\\s*[-~～—–至到]\\s*\\d{1,2})?(?:\\s*[,，、]\\s*\\d{1,2}(?:\\s*[-~～—–至到]\\s*\\d{1,2})?)*\\s*周(?:\\s*\\(\\s*[单双]\\s*\\))?")
    /**
     * Finds 单 or 双 (optionally followed by 周), or odd/even in any case, with optional half- or
     * full-width parentheses; cleanWeeks uses it to strip parity markers.
     */
    private val parityInWeeks = Regex("[(（]?\\s*(?:[单双]周?|odd|even)\\s*[)）]?", RegexOption.IGNORE_CASE)

    /** 归一化表头 cell，方便别名匹配。 */
    fun normalizeHeader(raw: String): String = raw.replace(Regex("[*_`\\s:：]"), "").trim().lowercase()

    /** 把表头 cell 映射为canonical 字段，未识别返回 null。优先完整等值，其次子串。 */
    fun headerField(raw: String): String? {
        // Normalization removes emphasis marks, whitespace and colons and lowercases the result,
        // so "**课程名称：**" becomes "课程名称" and "Course Name" becomes "coursename".
        val cleaned = normalizeHeader(raw)
        if (cleaned.isEmpty()) return null
        // An exact alias match is tried first, so short aliases such as "节" or "周" match only a
        // cell that is exactly that word.
        aliases.firstOrNull { it.second == cleaned }?.let { return it.first }
        // The substring fallback skips one-character aliases, and the length-descending order
        // makes the longest contained alias win; for example, "周次安排" maps to weeks through "周次".
        aliases.firstOrNull { it.second.length >= 2 && cleaned.contains(it.second) }?.let { return it.first }
        return null
    }

    /** 从一行cell 识别表头，返回 canonical 字段→列下标，无法识别返回 null。 */
    fun detectHeader(cells: List<String>): Map<String, Int>? {
        // An empty row cannot be a header.
        if (cells.isEmpty()) return null
        val mapping = linkedMapOf<String, Int>()
        cells.forEachIndexed { index, cell ->
            val key = headerField(cell) ?: return@forEachIndexed
            // When several columns map to the same field, the leftmost column keeps it.
            if (!mapping.containsKey(key)) mapping[key] = index
        }
        // A header must include a course-name column; without one the row is treated as data.
        if (!mapping.containsKey("name")) return null
        // 至少再命中一个非名称字段才算表头。
        return if (mapping.size >= 2) mapping else null
    }

    fun dayToken(text: String?): String {
        // Returns the first weekday match with inner whitespace removed, for example "星期 三"
        // becomes "星期三", or an empty string when the text is null or has no match.
        val match = dayTokenPattern.find(text.orEmpty()) ?: return ""
        return match.value.replace(Regex("\\s+"), "")
    }

    /**
     * Returns the first section match unchanged, or an empty string when there is none.
     */
    fun sectionToken(text: String?): String = sectionTokenPattern.find(text.orEmpty())?.value.orEmpty()

    /**
     * Returns the first week match unchanged, or an empty string when there is none.
     */
    fun weekToken(text: String?): String = weekTokenPattern.find(text.orEmpty())?.value.orEmpty()

    /** 该行cell 是否带显式星期/节次/周次时间信号。 */
    fun hasTimeSignal(cells: List<String>): Boolean = cells.any {
        // True when any cell matches any of the three time patterns; an empty list gives false.
        dayTokenPattern.containsMatchIn(it) ||
            sectionTokenPattern.containsMatchIn(it) ||
            weekTokenPattern.containsMatchIn(it)
    }

    /**
     * 清洗课程名称：去强调符号与首尾空白，按规则剔除多余部分后再统一清洗。
     */
    fun cleanName(raw: String): String {
        var name = ImportText.stripEmphasis(raw).trim()
        // Removes one leading bullet (-, •, ·) or list number such as "1." or "2、", so "1、 高等数学"
        // becomes "高等数学".
        name = name.replace(Regex("^(?:[-•·]|\\d{1,2}[.、)])\\s*"), "")
        // Quotes and book-title brackets are trimmed from both ends first, and only then is
        // trailing punctuation removed; "《线性代数》" becomes "线性代数".
        name = name.trim().trim(*charArrayOf('"', '“', '”', '《', '》', '「', '」')).trimEnd(*charArrayOf(',', '，', '。', ';', '；'))
        return ImportText.cleanValue(name)
    }

    /**
     * 该文本是否像一门课程名。
     * 要求清洗后长度在 2..60、不含指定字符与冒号、含汉字或字母，且不以指定前缀开头。
     */
    fun looksLikeCourseName(raw: String): Boolean {
        // All checks run on the cleaned name, so list numbers and quotes do not count toward its
        // length.
        val cleaned = cleanName(raw)
        if (cleaned.length !in 2..60) return false
        if (cleaned.any { it in "=|@<>{}" }) return false
        if (cleaned.contains(':') || cleaned.contains('：')) return false
        // A course name needs at least one letter or a CJK ideograph in U+4E00..U+9FFF; a text
        // such as "12" is rejected.
        if (!cleaned.any { it.isLetter() || it.code in 0x4E00..0x9FFF }) return false
        val prefixes = listOf(
            "周", "星期", "礼拜", "第", "时间", "上课", "节次",
            "周次", "地点", "教室", "位置", "教师", "老师", "任课",
            "备注", "说明", "学期", "课表", "总周数", "开学", "作息"
        )
        // The prefix check rejects field labels such as "周三", "第1节" or "上课时间"; it also rejects any
        // real name that starts with one of these prefixes, such as "第二外语".
        return prefixes.none { cleaned.startsWith(it) }
    }

    /** 把周次 cell 去掉单双周标记，返回干净的周次表达式。 */
    private fun cleanWeeks(raw: String?): String {
        val text = raw.orEmpty()
        // "第1-16周(单)" becomes "1-16": the parity marker is removed first, then every 第 and 周 is
        // replaced by a space.
        return parityInWeeks.replace(text, " ").replace(Regex("[第周]"), " ").trim()
    }

    /**
     * 解析周次 cell 为周号列表。
     *  - 严格：[ImportWeeks.splitCells] 拆段后逐段 [ImportWeeks.parseExpressionStrict]。
     *  - 宽松：[ImportWeeks.parseExpression]。
     */
    fun weeksOf(raw: String?, totalWeeks: Int, strict: Boolean): List<Int> {
        val expr = cleanWeeks(raw)
        // A cell that is empty after cleaning gives no weeks, and neither week parser is called.
        if (expr.isEmpty()) return emptyList()
        if (strict) {
            val result = mutableListOf<Int>()
            // Strict results from each segment are appended in order without sorting or removing
            // duplicates.
            for (part in ImportWeeks.splitCells(expr)) {
                result += ImportWeeks.parseExpressionStrict(part)
            }
            return result
        }
        // Only the lenient parser receives totalWeeks.
        return ImportWeeks.parseExpression(expr, totalWeeks)
    }

    /** 解析单双周：独立的单双周列优先；宽松模式下该列未给出时再从周次单元格推断。 */
    fun parityOf(raw: String?, weekRaw: String?, strict: Boolean): ImportWeekParity {
        // Strict mode reads only the parity column and ignores the weeks cell; an unparseable
        // value falls back to ALL.
        return if (strict) {
            ImportWeekParity.ALL.parseStrict(raw) ?: ImportWeekParity.ALL
        } else {
            // Lenient mode uses the parity column unless it yields ALL, and only then looks at the
            // original weeks cell, which still holds markers such as "(单)".
            ImportWeekParity.ALL.parseLenient(raw)
                .takeIf { it != ImportWeekParity.ALL }
                ?: ImportWeekParity.ALL.parseLenient(weekRaw)
        }
    }

    /**
     * 由各字段原料组装草稿课程，仅做 day/节次解析、parity 应用与字段清洗。
     * 课程名清洗后为空时返回 null。
     */
    fun toCourse(
        nameRaw: String,
        teacherRaw: String,
        positionRaw: String,
        dayRaw: String,
        sectionRaw: String,
        weekRaw: String,
        parityRaw: String,
        noteRaw: String?,
        totalWeeks: Int,
        strict: Boolean,
        plan: BigSectionPlan? = null
    ): ImportCourse? {
        val name = cleanName(nameRaw)
        // An empty name returns null before any time field is parsed.
        if (name.isEmpty()) return null
        val day = if (strict) ImportWeeks.parseWeekdayStrict(dayRaw) else ImportWeeks.parseWeekday(dayRaw)
        // Only the lenient path falls back to ShareCode.expandSections when the section expression
        // cannot be parsed.
        val sections = if (strict) {
            ImportWeeks.parseSectionExpression(sectionRaw, strict = true, plan = plan)
        } else {
            ImportWeeks.parseSectionExpression(sectionRaw, strict = false, plan = plan)
                ?: ShareCode.expandSections(sectionRaw)
        }
        val parity = parityOf(parityRaw, weekRaw, strict)
        val rawWeeks = weeksOf(weekRaw, totalWeeks, strict)
        // Strict keeps the weeks as parsed; lenient applies the parity filter, removes duplicates
        // and sorts, so [3,1,3] with ALL becomes [1,3].
        val expandedWeeks = if (strict) rawWeeks
        else (if (parity != ImportWeekParity.ALL) parity.apply(rawWeeks) else rawWeeks).distinct().sorted()
        // A missing day or section range is stored as 0, and finalize uses these zeros to detect
        // missing data.
        return ImportCourse(
            name = name,
            teacher = ImportText.cleanValue(teacherRaw),
            position = ImportText.cleanValue(positionRaw),
            day = day ?: 0,
            startSection = sections?.first ?: 0,
            endSection = sections?.second ?: 0,
            weeks = expandedWeeks,
            parity = parity,
            note = ImportText.cleanValue(noteRaw).ifEmpty { null }
        )
    }

    /**
     * 终态整理。
     *  - strict=true：节次按大小排正，起始节次不小于 0；无变化时原样返回。
     *  - strict=false：day 非 1..7 或节次非正 或 weeks 为空 → 标 AI 占位：缺失的 day 填 7、节次填 1、
     *    weeks 填 [1]，并追加占位注记；否则只排正节次顺序。
     */
    fun finalize(course: ImportCourse, strict: Boolean): ImportCourse {
        if (strict) {
            // A reversed range is swapped and the start is clamped to at least 0, so (5,3) becomes
            // (3,5) and (-1,2) becomes (0,2).
            val start = minOf(course.startSection, course.endSection).coerceAtLeast(0)
            val end = maxOf(course.startSection, course.endSection)
            // Returns the same instance when nothing changed.
            return if (start == course.startSection && end == course.endSection) course
            else course.copy(startSection = start, endSection = end)
        }
        val hasDay = course.day in 1..7
        // Both section ends must be positive; 0 marks a value that toCourse could not parse.
        val hasSections = course.startSection >= 1 && course.endSection >= 1
        val hasWeeks = course.weeks.isNotEmpty()
        if (!hasDay || !hasSections || !hasWeeks) {
            // The trimmed existing note is followed by the placeholder text with no separator;
            // distinct keeps the text from repeating when the note already equals it.
            val note = listOfNotNull(
                course.note?.trim()?.takeIf { it.isNotEmpty() },
                "AI 占位课程：原始数据没有明确上课星期/节次/周次，请手动修改。"
            ).distinct().joinToString("")
            // Only missing parts are filled in: day 0, sections 4..3 and empty weeks become day 7,
            // sections 3..4 and weeks [1], marked as a placeholder.
            return course.copy(
                day = if (hasDay) course.day else 7,
                startSection = if (hasSections) minOf(course.startSection, course.endSection) else 1,
                endSection = if (hasSections) maxOf(course.startSection, course.endSection) else 1,
                weeks = if (hasWeeks) course.weeks else listOf(1),
                note = note,
                placeholder = true
            )
        }
        // This copy leaves the placeholder flag as the input had it.
        return course.copy(
            // 宽松路径直接把节次排正，不标占位。
            startSection = minOf(course.startSection, course.endSection),
            endSection = maxOf(course.startSection, course.endSection)
        )
    }

    /**
     * Gives an empty string when the field has no column or the row is shorter than its index;
     * otherwise it returns the cleaned cell.
     */
    private fun headerCell(map: Map<String, Int>, cells: List<String>, key: String): String =
        map[key]?.let { cells.getOrNull(it) }?.let { ImportText.cleanValue(it) }.orEmpty()

    /**
     * 用表头识别结果把一行cell 映射为草稿课程。
     * 未单独给出 day/节次/周次 时从 `time` 列中补全。
     */
    fun fromHeaderRow(
        cells: List<String>,
        header: Map<String, Int>,
        totalWeeks: Int,
        strict: Boolean,
        plan: BigSectionPlan? = null
    ): ImportCourse? {
        // The time column is used only to fill day, sections or weeks whose own column is absent
        // or empty.
        val time = headerCell(header, cells, "time")
        // For a time cell "周三 第3-4节 1-16周", the three tokens are "周三", "第3-4节" and "1-16周".
        val day = headerCell(header, cells, "day").ifEmpty { dayToken(time) }
        val sections = headerCell(header, cells, "sections").ifEmpty { sectionToken(time) }
        val weeks = headerCell(header, cells, "weeks").ifEmpty { weekToken(time) }
        return toCourse(
            nameRaw = headerCell(header, cells, "name"),
            teacherRaw = headerCell(header, cells, "teacher"),
            positionRaw = headerCell(header, cells, "position"),
            dayRaw = day,
            sectionRaw = sections,
            weekRaw = weeks,
            parityRaw = headerCell(header, cells, "parity"),
            noteRaw = headerCell(header, cells, "note").ifEmpty { null },
            totalWeeks = totalWeeks,
            strict = strict,
            plan = plan
        )
    }

    /**
     * 把一行cell 按位置契约 [课程名,星期,节次,周次,地点,老师,?单双周,?备注] 解析为草稿课程。
     * 行为空或课程名为空时返回 null。
     */
    fun fromPositionalRow(
        row: List<String>,
        totalWeeks: Int,
        strict: Boolean,
        plan: BigSectionPlan? = null
    ): ImportCourse? {
        // Only a row with no cells returns null here; a one-cell row still becomes a course, and
        // finalize then handles its empty time fields.
        if (row.isEmpty()) return null
        val nameRaw = row.getOrNull(0).orEmpty()
        val teacher = row.getOrNull(5).orEmpty()
        val positionSource = row.getOrNull(4).orEmpty()
        val daySource = row.getOrNull(1).orEmpty()
        val sectionSource = row.getOrNull(2).orEmpty()
        val weekSource = row.getOrNull(3).orEmpty()
        val paritySource = row.getOrNull(6).orEmpty()
        // The note is trimmed and a blank note becomes null, and any cells after index 7 are
        // ignored.
        val noteRaw = row.getOrNull(7)?.trim()?.ifEmpty { null }
        return toCourse(
            nameRaw = nameRaw,
            teacherRaw = teacher,
            positionRaw = positionSource,
            dayRaw = daySource,
            sectionRaw = sectionSource,
            weekRaw = weekSource,
            parityRaw = paritySource,
            noteRaw = noteRaw,
            totalWeeks = totalWeeks,
            strict = strict,
            plan = plan
        )
    }

    /** 把已解析课程封装为带 term/基础信息的草稿。 */
    fun draft(
        courses: List<ImportCourse>,
        source: ImportSource,
        base: ImportBaseConfig
    ): ImportDraft = ImportDraft(
        source = source,
        courses = courses,
        periods = base.periods,
        totalWeeks = base.totalWeeks,
        semesterStart = base.semesterStart,
        term = base.term
    )
}
