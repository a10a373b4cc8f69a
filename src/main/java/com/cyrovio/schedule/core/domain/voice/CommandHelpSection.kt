/*
 * Groups help entries under one category, and size reports how many entries it holds.
 */
package com.cyrovio.schedule.core.domain.voice

data class CommandHelpSection(
    val category: CommandCategory,
    val title: String,
    val description: String,
    val entries: List<CommandHelpEntry>,
) {
    val size: Int
        get() = entries.size
}
