/*
 * Export formats, each with a display label and a file extension without the dot.
 */
package com.cyrovio.schedule.core.data.academic

enum class TranscriptFormat(val label: String, val extension: String) {
    PlainText("纯文本", "txt"),
    Csv("CSV 表格", "csv"),
    Markdown("Markdown", "md"),
}
