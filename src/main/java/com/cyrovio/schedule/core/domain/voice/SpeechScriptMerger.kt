/*
 * Concatenates several scripts into one Mixed script for continuous playback and sums segment
 * durations for a queue.
 */
package com.cyrovio.schedule.core.domain.voice

/** 合并多个脚本为一条连续播放队列 */
object SpeechScriptMerger {

    fun merge(scripts: List<SpeechScript>, title: String = "连续朗读"): SpeechScript {
        // Scripts flagged isEmpty, including those with no speakable segment, are dropped before
        // merging.
        val notEmpty = scripts.filterNot { it.isEmpty }
        // When nothing remains, a script with the fixed id merged-empty, no sections and default
        // options is returned.
        if (notEmpty.isEmpty()) {
            return SpeechScript(
                id = "merged-empty",
                kind = SpeechScriptKind.Custom,
                title = title,
                sections = emptyList(),
            )
        }
        // Ids are prefixed with indices so they stay distinct across sources: segment 0 of section
        // 1 in the second kept script, with id a, becomes merged-1-1-0-a. The indices count kept
        // scripts only.
        val mergedSections = notEmpty.flatMapIndexed { idx, script ->
            script.sections.mapIndexed { sIdx, section ->
                section.copy(
                    id = "merged-$idx-$sIdx-${section.id}",
                    segments = section.segments.mapIndexed { seg, segment ->
                        segment.copy(id = "merged-$idx-$sIdx-$seg-${segment.id}")
                    },
                )
            }
        }
        // The id joins the source ids' hash codes, and options come from the first kept script
        // alone.
        return SpeechScript(
            id = "merged-${notEmpty.joinToString("-") { it.id.hashCode().toString() }}",
            kind = SpeechScriptKind.Mixed,
            title = title,
            sections = mergedSections,
            options = notEmpty.first().options,
        )
    }

    /** 估算连续播放总时长 */
    fun estimateQueueMs(segments: List<SpeechSegment>, rate: Float = 1f): Long =
        segments.sumOf { it.durationMs(rate) }
}
