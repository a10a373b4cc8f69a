package com.cyrovio.schedule.core.data.importing

/** 导入校验时识别出的输入格式，决定由哪个读取器读取。 */
enum class ImportInputFormat(val label: String) {
    EMPTY("空输入"),
    SDCT1_TOKEN("SDCT1 口令"),
    ICS("ICS 日历"),
    JSON("JSON"),
    DELIMITED("表格文本"),
    PLAIN_TEXT("纯文本课表"),
}
