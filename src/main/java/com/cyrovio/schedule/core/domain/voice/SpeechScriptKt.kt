@file:JvmName("SpeechScriptKt")

package com.cyrovio.schedule.core.domain.voice

/** 从原始文本快速构建单节脚本 */
fun speechScriptOf(
    title: String,
    text: String,
    kind: SpeechScriptKind = SpeechScriptKind.Custom,
    options: ScriptOptions = ScriptOptions.default,
): SpeechScript {
    // Normalized once and used both for segmenting and for the stored options.
    val opts = options.normalized()
    // Script, section and segment ids all derive from the title hash, so equal titles give equal
    // ids whatever the text.
    val segments = SpeechSegmenter.buildSegments(
        sectionId = "custom-${title.hashCode()}",
        text = text,
        kind = SpeechSegmentKind.Fact,
        sourceHint = null,
        options = opts,
    )
    val section = SpeechSection(
        id = "custom-${title.hashCode()}",
        title = title,
        kind = SpeechSectionKind.Opening,
        segments = segments,
        sectionPauseMs = 300,
    )
    return SpeechScript(
        id = "custom-${title.hashCode()}",
        kind = kind,
        title = title,
        sections = listOf(section),
        options = opts,
    )
}
