/*
 * Builds a one-section script from raw text, deriving every id from the title hash code, so
 * scripts with equal titles share ids.
 */
@file:JvmName("SpeechScriptKt")

package com.cyrovio.schedule.core.domain.voice

/** 从原始文本快速构建单节脚本 */
fun speechScriptOf(
    title: String,
    text: String,
    kind: SpeechScriptKind = SpeechScriptKind.Custom,
    options: ScriptOptions = ScriptOptions.Default,
): SpeechScript {
    // Options are normalized once, and the same value both drives segmentation and is stored on
    // the script.
    val opts = options.normalized()
    val segments = SpeechSegmenter.buildSegments(
        idPrefix = "custom-${title.hashCode()}",
        raw = text,
        kind = SpeechSegmentKind.Fact,
        sourceId = null,
        options = opts,
    )
    // The single section is an Opening section with a fixed 300 ms pause after it.
    val section = SpeechSection(
        id = "custom-${title.hashCode()}",
        title = title,
        kind = SpeechSectionKind.Opening,
        segments = segments,
        pauseAfterMs = 300,
    )
    return SpeechScript(
        id = "custom-${title.hashCode()}",
        kind = kind,
        title = title,
        sections = listOf(section),
        options = opts,
    )
}
