/*
 * Holds a spoken script as ordered sections of segments and derives flattened views, timing and
 * text from them. Every query reads the segments property, which flattens all sections again on
 * each access. Edits return copies: slice and withoutSegment build a new id and drop sections left
 * with no segments, while withPause keeps the id. Text comes out either as a bracketed preview
 * with pause marks or as the joined spoken text.
 */
package com.cyrovio.schedule.core.domain.voice

data class SpeechScript(
    val id: String,
    val kind: SpeechScriptKind,
    val title: String,
    val sections: List<SpeechSection>,
    val options: ScriptOptions = ScriptOptions.Default,
) {
    val segments: List<SpeechSegment>
        get() = sections.flatMap { it.segments }

    val segmentCount: Int get() = segments.size

    val sectionCount: Int get() = sections.size

    val charCount: Int get() = segments.sumOf { it.charCount }

    /**
     * Also true when segments exist but none of them is speakable.
     */
    val isEmpty: Boolean
        get() = segments.isEmpty() || segments.none { it.isSpeakable }

    /**
     * Rate is clamped to 0.5..2 before each section's estimate, so durationMs(3f) equals
     * durationMs(2f).
     */
    fun durationMs(rate: Float = 1f): Long =
        sections.sumOf { it.durationMs(rate.coerceIn(0.5f, 2f)) }

    fun segmentAt(index: Int): SpeechSegment? = segments.getOrNull(index)

    fun segmentById(segmentId: String): SpeechSegment? =
        segments.firstOrNull { it.id == segmentId }

    fun sectionOf(segmentId: String): SpeechSection? =
        sections.firstOrNull { s -> s.segments.any { it.id == segmentId } }

    /**
     * Each section gets a bracketed title line, and each segment gets its own trimmed line;
     * trimEnd drops the final newline.
     */
    fun previewText(includePauseMarks: Boolean = true): String = buildString {
        sections.forEachIndexed { index, section ->
            if (index > 0) append('\n')
            append("【${section.title}】").append('\n')
            section.segments.forEach { segment ->
                append(segment.text.trim())
                if (includePauseMarks) {
                    append(" ｜停顿 ${segment.pauseAfterMs} 毫秒｜")
                }
                append('\n')
            }
        }
    }.trimEnd()

    fun plainText(): String = sections.joinToString("\n\n") { section ->
        section.segments.joinToString("") { it.spokenText }
    }.trim()

    /**
     * Indices are clamped to the segment range, and toIndex is raised to fromIndex. On five
     * segments, slice(-3, 99) keeps 0..4 with id suffix -slice-0-4, and slice(3, 1) keeps only
     * segment 3. An empty script comes back unchanged.
     */
    fun slice(fromIndex: Int, toIndex: Int): SpeechScript {
        if (segments.isEmpty()) return this
        val safeFrom = fromIndex.coerceIn(0, segments.lastIndex)
        val safeTo = toIndex.coerceIn(safeFrom, segments.lastIndex)
        // Segments are kept by id rather than by position within their section.
        val keptIds = segments.subList(safeFrom, safeTo + 1).map { it.id }.toSet()
        val sliced = sections.mapNotNull { section ->
            val kept = section.segments.filter { it.id in keptIds }
            if (kept.isEmpty()) null else section.copy(segments = kept)
        }
        return copy(
            id = "$id-slice-$safeFrom-$safeTo",
            sections = sliced,
        )
    }

    /**
     * Every segment with a matching id gets the pause, and the script id stays the same.
     */
    fun withPause(segmentId: String, pauseMs: Int): SpeechScript = copy(
        sections = sections.map { section ->
            section.copy(
                segments = section.segments.map { segment ->
                    if (segment.id == segmentId) segment.withPause(pauseMs) else segment
                },
            )
        },
    )

    fun withoutSegment(segmentId: String): SpeechScript {
        val id = "$id-minus-$segmentId"
        val filtered = sections.mapNotNull { section ->
            val kept = section.segments.filter { it.id != segmentId }
            if (kept.isEmpty()) null else section.copy(segments = kept)
        }
        return copy(id = id, sections = filtered)
    }

    /**
     * Only three kinds get counted wording, and the rest use the generic line; duration is always
     * taken at rate 1.
     */
    fun summaryLine(): String = when (kind) {
        SpeechScriptKind.Schedule -> "$title：共 $sectionCount 门课，$segmentCount 句，约 ${SpeechSegmenter.formatDuration(durationMs())}"
        SpeechScriptKind.Assignments -> "$title：共 $sectionCount 项作业，$segmentCount 句，约 ${SpeechSegmenter.formatDuration(durationMs())}"
        SpeechScriptKind.Exams -> "$title：共 $sectionCount 场考试，$segmentCount 句，约 ${SpeechSegmenter.formatDuration(durationMs())}"
        else -> "$title：$segmentCount 句，约 ${SpeechSegmenter.formatDuration(durationMs())}"
    }
}
