/*
 * Bundles the choices for building a transcript; by default it sorts by term then course code and
 * uses GradeScale.Point4.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * Defaults keep failed courses, drop superseded ones, group by term and start with no header
 * pairs.
 */
data class TranscriptOptions(
    val sort: TranscriptSort = TranscriptSort.TermThenCode,
    val scale: GradeScale = GradeScale.Point4,
    val includeDetails: Boolean = false,
    val includeFailed: Boolean = true,
    val includeSuperseded: Boolean = false,
    val groupByTerm: Boolean = true,
    val header: List<Pair<String, String>> = emptyList(),
    val termTitleTemplate: String = "【{term}】"
)
