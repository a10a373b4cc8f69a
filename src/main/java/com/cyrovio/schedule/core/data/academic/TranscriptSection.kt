/*
 * Holds one titled block of transcript lines for a term code, with its grade summary.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * courseCount is read from lines.size, so it always matches the lines list.
 */
data class TranscriptSection(
    val title: String,
    val termCode: String,
    val lines: List<TranscriptLine>,
    val summary: GradeSummary
) { val courseCount: Int get() = lines.size }
