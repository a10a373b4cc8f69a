/*
 * Lists the probe formats, each with a display label and a reader name; EMPTY and BINARY have
 * empty reader names, so they have no reader.
 */
package com.cyrovio.schedule.core.data.importing

enum class ImportProbeFormat(val label: String, val readerName: String) {
    EMPTY("空输入", ""),
    SDCT1_TOKEN("SDCT1 口令", "ImportToken"),
    JSON("JSON", "ImportCodec"),
    ICS("ICS 日历", "IcsImport"),
    MARKDOWN("Markdown 表格", "MarkdownTable"),
    TSV("TSV 表格", "TsvTable"),
    DELIMITED("表格文本", "ImportTable"),
    PLAIN_TEXT("纯文本课表", "PlainTextSchedule"),
    BINARY("二进制 / 乱码", ""),
}
