/*
 * Holds one generated brief as an immutable value, with labels, greeting, headline, ordered
 * highlights, sections, metrics, actions, timeline and a speech script. Derived members read only
 * the metrics and the highlights list, and plainText flattens the text fields into one readable
 * block.
 */
package com.cyrovio.schedule.core.domain.voice

data class VoiceBrief(
    val id: String,
    val scope: BriefScope,
    val dateLabel: String,
    val weekdayLabel: String,
    val greeting: String,
    val headline: String,
    val summary: String,
    val highlights: List<BriefHighlight>,
    val sections: List<BriefSection>,
    val closing: String,
    val metrics: BriefMetrics,
    val actions: List<BriefAction>,
    val timeline: List<BriefTimelineEntry>,
    val script: SpeechScript,
    val generatedAtLabel: String,
) {
    /**
     * Checks only the course, task and exam counts, so highlights or sections may still be present
     * when this is true.
     */
    val isEmpty: Boolean
        get() = metrics.courseCount == 0 && metrics.taskCount == 0 && metrics.examCount == 0

    /**
     * Depends on list order; null when there are no highlights.
     */
    val topHighlight: BriefHighlight?
        get() = highlights.firstOrNull()

    val hasUrgent: Boolean
        get() = highlights.any { it.isUrgent }

    fun highlightOf(kind: BriefHighlightKind): BriefHighlight? =
        highlights.firstOrNull { it.kind == kind }

    fun durationMs(rate: Float = 1f): Long = script.durationMs(rate)

    fun plainText(): String = buildString {
        appendLine("$dateLabel $weekdayLabel · $greeting")
        appendLine(headline)
        appendLine(summary)
        if (highlights.isNotEmpty()) {
            appendLine()
            highlights.forEachIndexed { index, highlight ->
                appendLine("${index + 1}. ${highlight.text}")
            }
        }
        // Sections whose isEmpty is true are dropped together with their title line.
        sections.filter { !it.isEmpty }.forEach { section ->
            appendLine()
            appendLine("【${section.title}】")
            section.lines.forEach { line -> appendLine("· $line") }
        }
        // The final trim removes surrounding whitespace, so a blank closing leaves no trailing
        // newline.
        append("\n")
        append(closing)
    }.trim()
}
