package com.cyrovio.schedule.core.data.academic

/**
 * 一张完整成绩单：多个 Section + 整体汇总。
 */
data class Transcript(
    val sections: List<TranscriptSection>,
    val summary: GradeSummary,
    val options: TranscriptOptions,
) {
    /** 累计绩点。 */
    val cumulativePoint: Double get() = summary.averagePoint

    /** 是否为空（一门都没有）。 */
    val isEmpty: Boolean get() = allLines.isEmpty()

    /** 全量明细（跨 section 摊平）。 */
    val allLines: List<TranscriptLine>
        get() = sections.flatMap { it.lines }

    /** 课程总数。 */
    val courseCount: Int get() = summary.courseCount
}
