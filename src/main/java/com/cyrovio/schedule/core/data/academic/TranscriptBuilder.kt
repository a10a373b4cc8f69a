/*
 * Turns a list of course grades into a transcript: it filters the list, sorts it once, then either
 * splits it into term sections or keeps one section, numbering lines and attaching per-section and
 * overall summaries. All sections reuse the same sorted list, and line numbers come from a counter
 * shared across sections.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 把 [CourseGrade] 列表转成可渲染的 [Transcript] 文档。
 * builder 负责：
 *  1. 按 options 过滤（已被替代的记录/不及格）
 *  2. 按 sort 排序
 *  3. 按 groupByTerm 切分 sections
 *  4. 给每行编号 + 计算统计
 */
object TranscriptBuilder {

    fun build(
        grades: List<CourseGrade>,
        options: TranscriptOptions = TranscriptOptions()
    ): Transcript {
        // The two flags act separately, so a record is dropped if either check rejects it.
        val filtered = grades.filter { g ->
            if (!options.includeSuperseded && g.superseded) return@filter false
            if (!options.includeFailed && !g.passed) return@filter false
            true
        }
        val sorted = sortGrades(filtered, options.sort)

        val sections: List<TranscriptSection> = if (options.groupByTerm) {
            buildTermSections(sorted, options)
        } else {
            // With no term grouping there is one section with an empty term code, and lines are
            // numbered from 1 in sort order.
            listOf(
                TranscriptSection(
                    title = "全部课程",
                    termCode = "",
                    lines = sorted.mapIndexed { i, g -> toLine(i + 1, g, options) },
                    summary = GradeQueryEngine.summarize(sorted, options.scale)
                )
            )
        }

        // The overall summary uses the filtered list, so it covers exactly the records shown
        // across all sections.
        val allStats = GradeQueryEngine.summarize(filtered, options.scale)
        return Transcript(
            sections = sections,
            summary = allStats,
            options = options
        )
    }

    fun sortGrades(grades: List<CourseGrade>, sort: TranscriptSort): List<CourseGrade> =
        when (sort) {
            // Term codes compare as strings, so "descending" means reverse text order of the
            // codes.
            TranscriptSort.TermThenCode -> grades.sortedWith(
                compareByDescending<CourseGrade> { it.termCode }
                    .thenBy { it.courseCode }
                    .thenBy { it.courseName }
            )
            TranscriptSort.TermThenName -> grades.sortedWith(
                compareByDescending<CourseGrade> { it.termCode }
                    .thenBy { it.courseName }
                    .thenBy { it.courseCode }
            )
            TranscriptSort.CreditDesc -> grades.sortedWith(
                compareByDescending<CourseGrade> { it.credit }
                    .thenByDescending { it.termCode }
                    .thenBy { it.courseName }
            )
            TranscriptSort.ScoreAsc -> grades.sortedWith(
                compareBy<CourseGrade> { it.score ?: Double.MAX_VALUE }
                    .thenByDescending { it.termCode }
                    .thenBy { it.courseName }
            )
            TranscriptSort.ScoreDesc -> grades.sortedWith(
                compareByDescending<CourseGrade> { it.score ?: -1.0 }
                    .thenByDescending { it.termCode }
                    .thenBy { it.courseName }
            )
        }

    private fun buildTermSections(sorted: List<CourseGrade>, options: TranscriptOptions): List<TranscriptSection> {
        // groupBy keeps encounter order within each group, so lines inside a term still follow the
        // chosen sort.
        val grouped = sorted.groupBy { it.termCode }
        val orderedKeys = grouped.keys.sortedByDescending { it }
        // Numbering runs on across sections: sections of 3 and 2 lines get 1–3 and 4–5. This
        // relies on map visiting the keys in order.
        var globalIdx = 0
        return orderedKeys.map { code ->
            val list = grouped[code].orEmpty()
            val title = options.termTitleTemplate
                .replace("{term}", AcademicTerm.parse(code)?.display ?: code)
            val lines = list.mapIndexed { i, g -> toLine(globalIdx + i + 1, g, options) }
            globalIdx += list.size
            TranscriptSection(
                title = title,
                termCode = code,
                lines = lines,
                summary = GradeQueryEngine.summarize(list, options.scale)
            )
        }
    }

    /**
     * The attribute text falls back from the enum label to the non-blank raw attribute, then to
     * "—". Details are emptied unless includeDetails is set.
     */
    private fun toLine(index: Int, g: CourseGrade, options: TranscriptOptions): TranscriptLine = TranscriptLine(
        index = index,
        courseCode = g.courseCode,
        courseName = g.courseName,
        termCode = g.termCode,
        credit = g.credit,
        scoreText = g.displayScore,
        point = g.point(options.scale),
        levelText = g.level?.label ?: "—",
        attributeText = g.attribute?.label
            ?: if (g.courseAttribute.isNotBlank()) g.courseAttribute else "—",
        examTypeText = g.attemptKind.label,
        teacher = g.teacher,
        details = if (options.includeDetails) g.details else emptyList()
    )
}
