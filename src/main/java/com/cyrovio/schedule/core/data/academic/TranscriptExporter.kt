/*
 * Turns a built Transcript into export text in the format passed to export. The plain-text and
 * Markdown builders walk options.header, then each section's lines and subtotal, then the overall
 * summary. The CSV builder writes one row per entry of allLines, with no header block or totals.
 * Numbers come from TranscriptLine's text properties or TranscriptNumbers.trimNum, so credits and
 * points read the same in every format.
 */
package com.cyrovio.schedule.core.data.academic

import java.time.LocalDate
import java.util.Locale

/**
 * 成绩单导出：纯文本 / CSV / Markdown。
 *
 * 接收已构建好的 [Transcript] 与导出格式，输出文本内容。
 */
object TranscriptExporter {

    /**
     * The when covers every TranscriptFormat value, so a new enum value will not compile until it
     * gets a branch here.
     */
    fun export(transcript: Transcript, format: TranscriptFormat): String = when (format) {
        TranscriptFormat.PlainText -> toPlainText(transcript)
        TranscriptFormat.Csv -> toCsv(transcript)
        TranscriptFormat.Markdown -> toMarkdown(transcript)
    }

    /** 建议的文件名（不含后缀），按学号命名。 */
    fun suggestedFileName(transcript: Transcript, studentId: String = ""): String =
        if (studentId.isBlank()) "成绩单" else "成绩单-$studentId"

    fun toPlainText(transcript: Transcript): String = buildString {
        append("学  业  成  绩  单\n")
        append("生成时间：${todayText()}\n")
        // Each header entry prints as one key：value line, in iteration order; an empty header
        // prints nothing.
        transcript.options.header.forEach { (k, v) -> append("$k：$v\n") }
        append("-".repeat(56)).append('\n')
        transcript.sections.forEach { section ->
            append(section.title).append('\n')
            // The index is right-aligned in 3 columns and the name is cut to 22 chars before
            // padding; %n ends the row with the platform line separator, while the other lines use
            // '\n'.
            section.lines.forEach { line ->
                append(
                    "%3d. %-22s %-8s %6s  绩点%-5s %-4s %-4s%n".format(
                        Locale.US,
                        line.index,
                        line.courseName.take(22),
                        line.creditText,
                        line.scoreText,
                        line.pointText,
                        line.levelText,
                        line.attributeText,
                    ),
                )
                // Grade components are indented under their course, with names cut to 16 chars and
                // score and weighted value formatted by trimNum.
                line.details.forEach { d ->
                    append(
                        "       └ %-16s %6s  占比%6s  加权%s%n".format(
                            Locale.US,
                            d.name.take(16),
                            TranscriptNumbers.trimNum(d.score),
                            d.ratioText,
                            TranscriptNumbers.trimNum(d.weighted),
                        ),
                    )
                }
            }
            // Per-section subtotal; the dash rule after it matches the one under the header.
            append("小计：学分 ").append(TranscriptNumbers.trimNum(section.summary.totalCredits))
                .append("  平均绩点 ").append(section.summary.averagePointText)
                .append("  平均分 ").append(section.summary.averageScoreText)
                .append('\n')
            append("-".repeat(56)).append('\n')
        }
        // Grand totals come from transcript.summary, not from adding up the section subtotals.
        append("总计：课程 ").append(transcript.summary.courseCount).append(" 门  总学分 ")
            .append(TranscriptNumbers.trimNum(transcript.summary.totalCredits))
            .append("  已获学分 ").append(TranscriptNumbers.trimNum(transcript.summary.earnedCredits))
            .append('\n')
        append("累计平均绩点 ").append(transcript.summary.averagePointText)
            .append("  平均分 ").append(transcript.summary.averageScoreText)
            .append("  不及格 ").append(transcript.summary.failCount).append(" 门\n")
    }

    /**
     * The header has 11 columns, and every row writes the same 11 cells in that order.
     */
    fun toCsv(transcript: Transcript): String = buildString {
        append("序号,课程代码,课程名称,学期,学分,成绩,绩点,等级,课程属性,考试性质,任课教师\n")
        transcript.allLines.forEach { line ->
            append(line.index).append(',')
            append(csvCell(line.courseCode)).append(',')
            append(csvCell(line.courseName)).append(',')
            append(csvCell(line.termCode)).append(',')
            // Credit, point and index text never contain a comma, so they skip csvCell.
            append(line.creditText).append(',')
            append(csvCell(line.scoreText)).append(',')
            append(line.pointText).append(',')
            append(csvCell(line.levelText)).append(',')
            append(csvCell(line.attributeText)).append(',')
            append(csvCell(line.examTypeText)).append(',')
            append(csvCell(line.teacher))
            append('\n')
        }
    }

    fun toMarkdown(transcript: Transcript): String = buildString {
        append("# 学业成绩单\n\n")
        transcript.options.header.forEach { (k, v) -> append("- **$k**：$v\n") }
        // The blank line closes the bullet list only when one was written, so an empty header
        // leaves no extra gap.
        if (transcript.options.header.isNotEmpty()) append('\n')
        transcript.sections.forEach { section ->
            append("## ").append(section.title).append("\n\n")
            append("| # | 课程代码 | 课程名称 | 学分 | 成绩 | 绩点 | 等级 | 属性 |\n")
            // The delimiter row right-aligns the credit, score and point columns.
            append("| --- | --- | --- | ---: | ---: | ---: | --- | --- |\n")
            section.lines.forEach { line ->
                append("| ").append(line.index)
                    .append(" | ").append(line.courseCode)
                    .append(" | ").append(line.courseName)
                    .append(" | ").append(line.creditText)
                    .append(" | ").append(line.scoreText)
                    .append(" | ").append(line.pointText)
                    .append(" | ").append(line.levelText)
                    .append(" | ").append(line.attributeText)
                    .append(" |\n")
            }
            append("\n> 小计：学分 ").append(TranscriptNumbers.trimNum(section.summary.totalCredits))
                .append("，平均绩点 ").append(section.summary.averagePointText)
                .append("，平均分 ").append(section.summary.averageScoreText)
                .append("\n\n")
        }
        append("**总计**：").append(transcript.summary.courseCount).append(" 门，总学分 ")
            .append(TranscriptNumbers.trimNum(transcript.summary.totalCredits))
            .append("，累计绩点 ").append(transcript.summary.averagePointText)
            .append("，平均分 ").append(transcript.summary.averageScoreText)
            .append("，不及格 ").append(transcript.summary.failCount).append(" 门\n")
    }

    /**
     * Double quotes become spaces and the result is trimmed, so quoting never needs doubled
     * quotes; the cell is wrapped only if it holds a comma or newline, e.g. A, "B" becomes "A,
     * B".
     */
    private fun csvCell(text: String): String {
        val cleaned = text.replace('"', ' ').trim()
        return if (cleaned.contains(',') || cleaned.contains('\n')) "\"$cleaned\"" else cleaned
    }

    private fun todayText(): String {
        val today = LocalDate.now()
        // Uses the system default zone; pad2 turns 7 into 07 and leaves 12 as it is.
        return "${today.year}-${today.monthValue.pad2()}-${today.dayOfMonth.pad2()}"
    }

    private fun Int.pad2(): String = if (this < 10) "0$this" else toString()
}
