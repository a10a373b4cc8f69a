/*
 * Turns Markdown pipe tables into an import draft, and tells whether text holds such a table.
 * parse prepares the text, groups consecutive pipe lines into blocks with tableBlocks, and gives a
 * recognised header plus each data row to ImportFieldParser. The counters it keeps only choose the
 * failure message. looksLikeTable and parse both use splitRow and isAlignmentCells, so a divider
 * row is judged the same way in detection and in parsing.
 */
package com.cyrovio.schedule.core.data.importing

import kotlin.text.Regex

/**
 * 识别并解析 Markdown 表格。
 *
 * 表格块由连续的 `|` 行组成；[looksLikeTable] 只在出现“表头行 + `|---|` 对齐行”时才认作表格，
 * 这样纯文本里偶然出现的一两个 `|`(标点、代码引用等)不会被误判为表格。
 * 解析时只采用表头能识别出字段的表格块，表头(及对齐行)之后的每一行对应一门课。
 */
object MarkdownTable {

    fun parse(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean,
    ): ImportDraft {
        val prepared = ImportText.prepare(text)
        if (prepared.isBlank()) {
            throw IllegalStateException("Markdown 内容为空，未采用未完成的课程数据")
        }

        val courses = mutableListOf<ImportCourse>()
        var alignedTables = 0
        var usedTables = 0
        var headerOnlyTables = 0
        for (block in tableBlocks(prepared)) {
            // A one-line block cannot hold both a header and a row.
            if (block.size < 2) continue
            // The divider check runs before the header test, so a block with a divider but an
            // unrecognised header still counts in alignedTables and changes the failure message.
            val aligned = isAlignmentCells(block[1])
            val header = ImportFieldParser.detectHeader(block[0])
            if (aligned) alignedTables++
            if (header == null) continue
            // Without a divider every line after the header is data; with one, the divider is
            // dropped too, so header, |---| and three rows give three rows.
            val rows = block.drop(if (aligned) 2 else 1)
            if (rows.isEmpty()) {
                headerOnlyTables++
                continue
            }
            usedTables++
            for (row in rows) {
                val course = ImportFieldParser.fromHeaderRow(row, header, base.totalWeeks, strict, base.bigSectionPlan)
                // A row that fromHeaderRow returns null for is skipped without failing the table.
                if (course != null) courses.add(ImportFieldParser.finalize(course, strict))
            }
        }

        if (courses.isEmpty()) {
            // With neither a divider nor a used table the message asks for |---|; a recognised
            // header with no rows gives the header-only message; if tables were used but every row
            // was rejected, the last message applies.
            val reason = when {
                alignedTables == 0 && usedTables == 0 ->
                    "没有找到 Markdown 表格（表头行之后需要一行 |---| 分隔）"
                headerOnlyTables > 0 && usedTables == 0 ->
                    "Markdown 表格只有表头、没有课程行"
                else ->
                    "Markdown 表格里没有识别出课程（表头需要包含课程名与星期/节次/周次/时间）"
            }
            throw IllegalStateException(reason + "，未采用未完成的课程数据")
        }
        return ImportFieldParser.draft(courses, source, base)
    }

    fun looksLikeTable(text: String): Boolean {
        val lines = ImportText.prepare(text).lines().map { it.trim() }.filter { it.isNotEmpty() }
        for (i in lines.indices) {
            // The last line has no following line to act as its divider.
            if (i + 1 >= lines.size) continue
            if (!lines[i].contains('|')) continue
            // A lone "|" splits into a single cell and is rejected; "a | b" gives two.
            if (splitRow(lines[i]).size < 2) continue
            if (isAlignmentRow(lines[i + 1])) return true
        }
        return false
    }

    internal fun isAlignmentRow(line: String): Boolean {
        if (!line.contains('|')) return false
        return isAlignmentCells(splitRow(line))
    }

    internal fun isAlignmentCells(cells: List<String>): Boolean {
        if (cells.isEmpty()) return false
        // Spaces are removed first, so " :--: " and "- -" both pass; each cell needs at least one
        // dash, with optional colons only at the ends.
        return cells.all { it.replace(" ", "").let { c -> c.matches(Regex("^:?-{1,}:?$")) } }
    }

    /** 把文本切成若干表格块，每块是若干行，每行是若干单元格。 */
    private fun tableBlocks(text: String): List<List<List<String>>> {
        val blocks = mutableListOf<MutableList<List<String>>>()
        var current = mutableListOf<List<String>>()

        fun flush() {
            if (current.isNotEmpty()) {
                blocks.add(current)
                current = mutableListOf()
            }
        }

        for (raw in text.lines()) {
            val line = raw.trim()
            // 空行、代码围栏行和不含 `|` 的行都会结束当前表格块。
            if (line.isEmpty() || line.startsWith("```") || line.startsWith("~~~") || !line.contains('|')) {
                flush()
                continue
            }
            current.add(splitRow(line))
        }
        // The final flush keeps a table that runs to the end of the text.
        flush()
        return blocks
    }

    /** 去掉首尾边界管道后按“未被转义”的 `|` 切分单元格；`` ` `` 内的 `|` 不作为分隔。 */
    internal fun splitRow(line: String): List<String> {
        var content = line.trim()
        // Only one leading pipe is removed, so "||a" still yields an extra first cell.
        if (content.startsWith("|")) content = content.substring(1)
        // 末尾“未被反斜杠转义”的 | 是行尾边界。
        // 这里统计前导反斜杠的个数，只有奇数个才说明最后那个 | 是被转义的。
        if (endsWithUnescapedPipe(content)) {
            content = content.dropLast(1)
        }
        val cells = mutableListOf<String>()
        val current = StringBuilder()
        var inCode = false  // 反引号本身不保留，其包裹内容中的 | 不算分隔。
        var i = 0
        while (i < content.length) {
            val ch = content[i]
            when {
                // 反斜杠只转义 `\`、反引号、管道；遇到这些时去掉反斜杠保留字符本身，
                // 这样像 `C:\\path` 这样的反斜杠不会被吞掉。去掉的是整个 `\X`(两字符)，
                // 所以 `\\` 里第二个反斜杠不会在下一轮被再次处理。
                // 其它情况(含 `\r`、`\t`、`\d` 等、以及行尾 `\`)原样保留，不误改内容。
                ch == '\\' && i + 1 < content.length &&
                        (content[i + 1] == '\\' || content[i + 1] == '`' || content[i + 1] == '|') -> {
                    current.append(content[i + 1])
                    i += 2
                    continue
                }
                // Backticks are not copied; an unbalanced one makes the rest of the line a single
                // cell.
                ch == '`' -> inCode = !inCode
                ch == '|' && !inCode -> {
                    cells.add(ImportText.cleanValue(current.toString()))
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
            i++
        }
        // The text after the last separator always becomes a cell, so n unescaped separators give
        // n+1 cells.
        cells.add(ImportText.cleanValue(current.toString()))
        return cells
    }

    /** 行(已去掉首个边界管道后的内容)是否以“未被转义”的 `|` 作为结尾边界。 */
    private fun endsWithUnescapedPipe(content: String): Boolean {
        if (!content.endsWith("|")) return false
        var backslashes = 0
        var i = content.length - 2
        while (i >= 0 && content[i] == '\\') {
            backslashes++
            i--
        }
        return backslashes % 2 == 0
    }
}
