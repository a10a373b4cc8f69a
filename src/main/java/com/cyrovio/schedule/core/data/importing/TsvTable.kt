package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.domain.BigSectionPlan

/**
 * A minimal TSV parser: tab-separated cells, `\n` row breaks, and simple double-quote cell escaping
 * (Excel/Numbers style: a `"` at cell start opening a quoted field whose contents may contain tabs/newlines,
 * with `""` meaning a literal quote). Embedded newlines *are* supported since rows break on a newline that is
 * not inside quotes.
 *
 * The first row is used as a header *only if it is recognisable as one*; otherwise it is treated as data and
 * columns are read positionally.
 */
object TsvTable {

    fun parse(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean,
    ): ImportDraft {
        // Each failed check below throws IllegalStateException, so a draft is returned only when
        // at least one course was read.
        var rows = parseRows(text)
        check(rows.isNotEmpty()) { "TSV 内容为空，未采用未完成的课程数据" }
        val header = ImportFieldParser.detectHeader(rows.first())
        // When the first row is recognised as a header, cells are matched by column name;
        // otherwise every row, including the first, is read by position.
        if (header != null) rows = rows.drop(1)
        check(rows.isNotEmpty()) { "TSV 只有表头、没有数据行，未采用未完成的课程数据" }

        val courses = mutableListOf<ImportCourse>()
        for (row in rows) {
            val course = if (header != null) {
                ImportFieldParser.fromHeaderRow(row, header, base.totalWeeks, strict, base.bigSectionPlan)
            } else {
                readPositionalRow(row, base.totalWeeks, strict, base.bigSectionPlan)
            } ?: continue
            courses += ImportFieldParser.finalize(course, strict)
        }
        check(courses.isNotEmpty()) { "TSV 里没有识别出任何课程（每行至少要有课程名），未采用未完成的课程数据" }
        return ImportFieldParser.draft(courses, source, base)
    }

    /** Best-effort reading of a header-less row: the name plus whatever extra cells we can recognise. */
    private fun readPositionalRow(
        row: List<String>,
        totalWeeks: Int,
        strict: Boolean,
        plan: BigSectionPlan? = null,
    ): ImportCourse? {
        if (row.isEmpty()) return null
        val name = row.first()
        if (!ImportFieldParser.looksLikeCourseName(name)) return null
        // A lone name cell with no time/slot signal still becomes a course carrying only its name.
        if (row.size == 1 && !ImportFieldParser.hasTimeSignal(row)) {
            return ImportFieldParser.toCourse(
                nameRaw = name, teacherRaw = "", weekRaw = "", dayRaw = "", sectionRaw = "", positionRaw = "", parityRaw = "",
                noteRaw = null, totalWeeks = totalWeeks, strict = strict, plan = plan,
            )
        }
        return ImportFieldParser.fromPositionalRow(row, totalWeeks, strict, plan)
    }

    /** Splits [text] into rows of cell strings, honouring tab separators and simple double-quote cells. */
    fun parseRows(text: String): List<List<String>> {
        val input = ImportText.prepare(text)
        if (input.isEmpty()) return emptyList()
        val rows = mutableListOf<List<String>>()
        val cells = mutableListOf<String>()
        val field = StringBuilder()
        var i = 0
        var inQuotes = false

        fun finishCell() {
            // Every cell is trimmed, quoted ones included, so padding inside quotes is lost.
            cells += ImportText.prepare(field.toString()).trim()
            field.setLength(0)
        }
        fun finishRow() {
            finishCell()
            // Drop trailing blank cells, then keep the row only if any cell is non-blank.
            val trimmed = cells.take(cells.indexOfLast { it.isNotBlank() } + 1)
            if (trimmed.any { it.isNotBlank() }) rows += trimmed
            cells.clear()
        }

        while (i < input.length) {
            val ch = input[i]
            if (inQuotes) {
                when {
                    // `""` inside quotes is a literal `"`.
                    ch == '"' && i + 1 < input.length && input[i + 1] == '"' -> {
                        field.append('"'); i += 2; continue
                    }
                    // Characters after the closing quote are still appended to the same cell.
                    ch == '"' -> { inQuotes = false; i++; continue }
                    else -> field.append(ch)
                }
            } else {
                when {
                    // A `"` opens a quoted field only while the cell read so far is blank.
                    ch == '"' && field.isBlank() -> { field.setLength(0); inQuotes = true; i++; continue }
                    ch == '\t' -> finishCell()
                    ch == '\n' -> finishRow()
                    else -> field.append(ch)
                }
            }
            // Tab and newline reach this increment too, so the separator is consumed once.
            i++
        }
        // Flush a final row that did not end with a newline.
        if (field.isNotEmpty() || cells.isNotEmpty()) finishRow()
        return rows
    }
}
