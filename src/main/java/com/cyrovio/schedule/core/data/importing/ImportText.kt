/*
 * Normalizes pasted text before import. prepare drops a leading BOM and handles line breaks,
 * ideographic spaces, full-width ASCII and NUL characters across the whole text, while cleanValue
 * and stripEmphasis tidy single cells.
 */
package com.cyrovio.schedule.core.data.importing

/**
 * 把剪贴板混进来的脏字符、全角符号、各种换行统一成导入器能识别的形态。
 * 全/半角只处理「！～」（U+FF01..U+FF5E 整段减 0xFEE0），不能把正常中文全角字号和符号当成脏字符。
 */
object ImportText {

    fun prepare(text: String): String {
        // CRLF must be replaced before a lone CR, otherwise each Windows line break would become
        // two newlines.
        return text
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\u3000', ' ')
            .replace(Regex("[！-～]")) { match ->
                (match.value[0] - 0xFEE0).toString()
            }
            .replace("\u0000", "")
    }

    /** 单元格清洗：<br> 标签换成空格，连续空白合并，首尾去空白。 */
    fun cleanValue(raw: String?): String {
        return raw.orEmpty()
            .replace(Regex("(?i)<br\\s*/?>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /** 从单元格里剔除 Markdown 强调字符 *、_、`。 */
    fun stripEmphasis(raw: String): String {
        return raw.replace(Regex("[*_`]"), "").trim()
    }
}
