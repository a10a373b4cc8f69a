/*
 * Import file formats, each paired with a label for display.
 */
package com.cyrovio.schedule.core.data.importing

enum class ImportDocumentKind(val label: String) {
    TEXT("文本"),
    CSV("CSV"),
    TSV("TSV"),
    MARKDOWN("Markdown"),
    JSON("JSON"),
    XML("XML"),
    HTML("HTML"),
    ICS("ICS 日历"),
    XLSX("XLSX 工作簿"),
    UNSUPPORTED("不支持的文件")
}
