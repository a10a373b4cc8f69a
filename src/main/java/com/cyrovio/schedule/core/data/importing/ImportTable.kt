/*
 * Turns delimited text into an ImportDraft. parse drops blank, code-fence and Markdown alignment
 * lines and splits the rest with splitRow. detectHeader then decides whether the first row names
 * the columns, and readRow maps each data row to an ImportCourse. Weekday, section and week
 * parsing is handed to ImportWeeks.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.ShareCode
import com.cyrovio.schedule.core.domain.BigSectionPlan

/**
 * 结构化（表格）导入：Markdown 表 / CSV / TSV / 管道分隔。
 * 两种形态共用同一套逐行课程读取器：
 *  - 带表头：按表头关键词把列映射到字段。
 *  - 无表头：按 课程/星期/节次/周次/地点/教师 固定顺序取。
 */
object ImportTable {

    private val separators = charArrayOf(',', '，', '、', ';', '；', '\t', '|')

    private val headerlessOrder = listOf("name", "day", "sections", "weeks", "position", "teacher")

    /**
     * Order matters: detectHeader tries the fields in this order for each column, so 周几 becomes
     * the weekday column and is skipped for weeks even though it contains 周. Matching is by
     * substring, so one column such as 周次节次 maps to both sections and weeks.
     */
    private val fieldKeywords: Map<String, List<String>> = linkedMapOf(
        "name" to listOf("课程", "课程名", "课程名称", "名称", "name", "course", "subject"),
        "teacher" to listOf("教师", "老师", "授课教师", "任课教师", "teacher"),
        "position" to listOf("地点", "教室", "位置", "上课地点", "教室名", "location", "room", "classroom"),
        "day" to listOf("星期", "周几", "上课星期", "weekday", "day"),
        "sections" to listOf("节次", "上课节次", "节", "sections", "period", "periods"),
        "weeks" to listOf("周次", "上课周次", "周", "weeks", "week"),
        "parity" to listOf("单双周", "单双", "parity", "weekparity"),
        "note" to listOf("备注", "说明", "note", "remark")
    )

    /**
     * True when at least two non-empty, non-fence lines contain any separator, so a single
     * delimited line is not enough.
     */
    fun looksLikeTable(text: String): Boolean {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("```") }
        return lines.count { line -> separators.any { line.contains(it) } } >= 2
    }

    /**
     * The regex drops Markdown alignment rows such as |---|:---:|, and rows whose cells are all
     * blank are dropped after splitting.
     */
    fun parse(text: String): List<List<String>> {
        return text.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("```") }
            .filterNot { it.matches(Regex("^\\|?[-: ]+\\|?[-: |]*$")) }
            .map(::splitRow)
            .filter { fields -> fields.any { it.isNotBlank() } }
    }

    /**
     * Separator precedence is tab, pipe, comma (ASCII first), 、, then semicolon, with comma as the
     * default, so commas inside tab-separated cells stay text. Double quotes toggle a state in
     * which the separator is kept as text, and the quotes themselves are dropped: "A,B",周一 gives
     * the cells A,B and 周一.
     */
    private fun splitRow(line: String): List<String> {
        // Outer pipes are stripped so | a | b | yields two cells, not an empty first and last
        // cell; the separator is still chosen from the unstripped line.
        val body = line.removePrefix("|").removeSuffix("|")
        val separator = when {
            line.contains('\t') -> '\t'
            line.contains('|') -> '|'
            line.contains('，') || line.contains(',') -> when {
                line.contains(',') -> ','
                else -> '，'
            }

            line.contains('、') -> '、'
            line.contains('；') || line.contains(';') -> when {
                line.contains(';') -> ';'
                else -> '；'
            }

            else -> ','
        }
        val cells = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        body.forEach { character ->
            when {
                character == '"' -> quoted = !quoted
                character.code == separator.code && !quoted -> {
                    cells += current.toString().trim()
                    current.setLength(0)
                }

                else -> current.append(character)
            }
        }
        cells += current.toString().trim()
        return cells
    }

    /**
     * Throws IllegalStateException via error when no rows parse or no row yields a course; the
     * period settings are copied from base unchanged.
     */
    fun toDraft(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean
    ): ImportDraft {
        val rows = parse(text)
        if (rows.isEmpty()) {
            error("内容里没有表格行，未采用未完成的课程数据")
        }
        // Only the first row is tested as a header, and if it is not one it is read as data too.
        val mapping = detectHeader(rows.first())
        val dataRows = if (mapping != null) rows.drop(1) else rows
        val courses = dataRows
            .mapNotNull { readRow(it, mapping, base.totalWeeks, strict, base.bigSectionPlan) }
        if (courses.isEmpty()) {
            error("没有从内容里识别出任何课程（如果粘贴的是提示词或说明文字，请改成课表表格 / JSON / 口令）")
        }
        return ImportDraft(
            source = source,
            courses = courses,
            periods = base.periods,
            totalWeeks = base.totalWeeks,
            semesterStart = base.semesterStart,
            term = base.term
        )
    }

    /**
     * Each field takes the first column whose key (the cell without *, colons or whitespace,
     * lower-cased) contains one of its keywords. The map is kept only when it has a name column
     * plus a weekday, sections or weeks column, so a first row of plain course data is not taken
     * for a header.
     */
    private fun detectHeader(header: List<String>): Map<String, Int>? {
        if (header.isEmpty()) return null
        val mapping = linkedMapOf<String, Int>()
        header.forEachIndexed { index, cell ->
            val key = cell.replace(Regex("[*\\s:]"), "").lowercase()
            if (key.isEmpty()) return@forEachIndexed
            fieldKeywords.forEach { (field, keywords) ->
                if (field !in mapping && !(field == "weeks" && mapping["day"] == index) &&
                    keywords.any { key.contains(it.lowercase()) }
                ) {
                    mapping[field] = index
                }
            }
        }
        val hasSchedule = "day" in mapping || "sections" in mapping || "weeks" in mapping || "time" in mapping
        return if ("name" in mapping && hasSchedule) mapping else null
    }

    private fun readRow(
        row: List<String>,
        mapping: Map<String, Int>?,
        totalWeeks: Int,
        strict: Boolean,
        plan: BigSectionPlan? = null
    ): ImportCourse? {
        // Headerless rows need some cell that looks like a weekday, section or week text, which
        // skips prose pasted around the table.
        if (mapping == null && row.none {
                ImportWeeks.parseWeekday(it) != null ||
                    extractSectionText(it) != null ||
                    extractWeekText(it) != null
            }) {
            return null
        }
        val cells = if (mapping != null) mapByHeader(row, mapping) else mapPositional(row)
        val name = cells["name"].orEmpty().trim()
        if (name.isEmpty()) return null
        // A name made only of dashes, tildes, ellipses or spaces marks a separator row, not a
        // course.
        if (name.matches(Regex("^[-_=~—…\\s]+$"))) return null

        // A cell holding both 周 and 节 supplies any missing column. The weekday is the text before
        // its first space, and sections and weeks are cut out by regex, e.g. 周一 3-4节 1-16周 gives
        // 周一, 3-4节 and 1-16周.
        val timeText = listOfNotNull(cells["sections"], cells["day"], cells["weeks"])
            .firstOrNull { it.contains("周") && it.contains("节") }
            ?: cells["time"]
        val dayText = cells["day"] ?: timeText?.substringBefore(' ').orEmpty()
        val sectionText = cells["sections"] ?: extractSectionText(timeText).orEmpty()
        val weekText = cells["weeks"] ?: extractWeekText(timeText).orEmpty()
        val parityText = cells["parity"].orEmpty()

        // An unparseable weekday or section becomes 0 instead of dropping the row; lenient
        // sections fall back to ShareCode.expandSections when ImportWeeks returns null.
        val weekday = if (strict) ImportWeeks.parseWeekdayStrict(dayText) ?: 0
        else ImportWeeks.parseWeekday(dayText) ?: 0
        val section = if (strict) ImportWeeks.parseSectionExpression(sectionText, true, plan)
        else ImportWeeks.parseSectionExpression(sectionText, false, plan)
            ?: ShareCode.expandSections(sectionText)
        // Strict mode parses each split part on its own and concatenates the results; lenient mode
        // parses the whole text against totalWeeks.
        val weeks = if (strict) ImportWeeks.splitCells(weekText)
            .flatMap { ImportWeeks.parseExpressionStrict(it) }
        else ImportWeeks.parseExpression(weekText, totalWeeks)
        // In lenient mode, if the parity cell yields ALL, the week text is tried next, so a parity
        // marker written inside the weeks column still counts.
        val parity = if (strict) ImportWeekParity.ALL.parseStrict(parityText) ?: ImportWeekParity.ALL
        else ImportWeekParity.ALL.parseLenient(parityText).takeIf { it != ImportWeekParity.ALL }
            ?: ImportWeekParity.ALL.parseLenient(weekText)

        return ImportCourse(
            name = name,
            teacher = cells["teacher"].orEmpty().trim(),
            position = cells["position"].orEmpty().trim(),
            day = weekday,
            startSection = section?.first ?: 0,
            endSection = section?.second ?: 0,
            weeks = weeks,
            parity = parity,
            note = cells["note"]?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Columns past the end of a short row are left out rather than set to empty.
     */
    private fun mapByHeader(row: List<String>, mapping: Map<String, Int>): Map<String, String> {
        return mapping.mapNotNull { (field, index) -> row.getOrNull(index)?.let { field to it } }.toMap()
    }

    private fun mapPositional(row: List<String>): Map<String, String> {
        return buildMap {
            headerlessOrder.forEachIndexed { index, field ->
                row.getOrNull(index)?.let { put(field, it) }
            }
        }
    }

    private fun extractSectionText(timeCell: String?): String? {
        return timeCell?.let { Regex("第?([0-9]{1,2}\\s*[-~〜–—至到]?\\s*[0-9]{0,2}\\s*(大节|节))").find(it)?.value }
    }

    private fun extractWeekText(timeCell: String?): String? {
        return timeCell?.let {
            Regex("第?([0-9]{1,2}(\\s*[-~〜–—至到]\\s*[0-9]{1,2})?)(\\s*[,，、]\\s*[0-9]{1,2}(\\s*[-~〜–—至到]\\s*[0-9]{1,2})?)*\\s*周")
                .find(it)?.value
        }
    }

    /**
     * Same as toDraft, so plain lines go through the table parsing.
     */
    fun draftFromPlainLines(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean
    ): ImportDraft {
        return toDraft(text, source, base, strict)
    }
}
