/*
 * Groups a titled list of lines with an optional highlight kind.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 简报的一个正文段落：标题 + 若干条目 + 该段的强调类型。
 */
data class BriefSection(
    val title: String,
    val lines: List<String>,
    val kind: BriefHighlightKind? = null,
) {
    /**
     * A section with a title but no lines still counts as empty.
     */
    val isEmpty: Boolean get() = lines.isEmpty()
}
