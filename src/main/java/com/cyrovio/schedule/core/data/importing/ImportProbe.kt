/*
 * Guesses an import text's format by running ordered checks, where the first check that matches
 * decides the format and its confidence score. After a leading byte-order mark is stripped, the
 * text is tested for being blank, binary, a share token, a calendar, bracket-led JSON, a Markdown
 * table, tab-separated data or a delimited table. Anything left over falls back to plain text. An
 * exception thrown during detection is reported as binary with zero confidence.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.ShareCode

/**
 * 探测导入内容的格式以及哪个读取器可以处理它。对 JSON、ICS、Markdown、TSV、
 * 分隔表格与纯文本课表进行判别，并给出置信度。
 */
object ImportProbe {
    /**
     * Exceptions from the helper detectors are caught here, so callers get a result instead of an
     * exception.
     */
    fun sniff(text: String): ImportProbeResult = try {
        detect(text)
    } catch (e: Exception) {
        ImportProbeResult(ImportProbeFormat.BINARY, 0.0)
    }

    private fun detect(raw: String): ImportProbeResult {
        val text = raw.removePrefix("\uFEFF")
        if (text.isBlank()) return ImportProbeResult(ImportProbeFormat.EMPTY, 1.0)
        if (looksBinary(text)) return ImportProbeResult(ImportProbeFormat.BINARY, 1.0)

        // 导入口令先于其他识别，避免它被当成普通 JSON/表格预览。
        if (ShareCode.isSdct1(text)) return ImportProbeResult(ImportProbeFormat.SDCT1_TOKEN, 0.99)

        if (text.contains("BEGIN:VCALENDAR", ignoreCase = true)) {
            return ImportProbeResult(ImportProbeFormat.ICS, 0.99)
        }

        val trimmed = text.trim()
        // Only the first non-space character is checked, so malformed JSON still probes as JSON.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return ImportProbeResult(ImportProbeFormat.JSON, 0.97)
        }
        if (MarkdownTable.looksLikeTable(text)) {
            return ImportProbeResult(ImportProbeFormat.MARKDOWN, 0.95)
        }
        if (looksLikeTsv(text)) {
            // A single line containing tabs gives a confidence of 0.7, and two or more give 0.92.
            val tabLines = text.lines().count { it.contains('\t') }
            return ImportProbeResult(
                ImportProbeFormat.TSV,
                if (tabLines > 1) 0.92 else 0.7,
            )
        }
        if (ImportTable.looksLikeTable(text)) {
            return ImportProbeResult(ImportProbeFormat.DELIMITED, 0.8)
        }
        // Plain text scores 0.7 when a day, period or week pattern appears, and 0.3 otherwise.
        return if (hasScheduleSignal(text)) {
            ImportProbeResult(ImportProbeFormat.PLAIN_TEXT, 0.7)
        } else {
            ImportProbeResult(ImportProbeFormat.PLAIN_TEXT, 0.3)
        }
    }

    /**
     * 检测控制或非文本内容（比如乱码字节或二进制数据）。
     */
    private fun looksBinary(text: String): Boolean {
        if (text.contains('\u0000')) return true
        var total = 0
        var replacement = 0
        var control = 0
        for (ch in text) {
            total++
            if (ch == '\uFFFD') replacement++
            else if (ch != '\t' && ch != '\n' && ch != '\r' && (ch < ' ' || ch == '\u007F')) control++
        }
        // Total is zero only for empty text, which detect has already returned as blank.
        if (total == 0) return false
        // Replacement characters above 2% of all characters, or control characters above 10%, mark
        // the text as binary; for example, 3 replacements in 100 characters gives 150 > 100.
        if (replacement * 50 > total) return true
        return control * 10 > total
    }

    /**
     * 检测 TSV：多行时 tab 分隔行须占多数且列数大体一致；
     * 只有一行 tab 分隔行时须有至少三个非空列。
     */
    private fun looksLikeTsv(text: String): Boolean {
        val lines = text.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return false
        val tabLines = lines.filter { it.contains('\t') }
        if (tabLines.isEmpty()) return false

        if (tabLines.size == 1) {
            val cols = tabLines.first().split('\t')
            if (cols.size >= 3 && cols.count { it.isNotBlank() } >= 3) return true
            return false
        }

        val counts = tabLines.map { line -> line.count { it == '\t' } }
        // mostCommon is the size of the largest group of lines that share a tab count; for
        // example, tab counts 3, 3, 2 give 2, and 2*2 >= 3 passes.
        val mostCommon = counts.groupingBy { it }.eachCount().values.maxOrNull() ?: 0
        return tabLines.size * 2 >= lines.size && mostCommon * 2 >= tabLines.size
    }

    /**
     * 检测课表鲜明信号，例如星期标识、节次范围或周数范围。
     */
    private fun hasScheduleSignal(text: String): Boolean {
        val dayWitness = Regex("(周|星期|礼拜)\\s*[一二三四五六日天1-7]")
        val periodWitness = Regex("\\d{1,2}\\s*(?:[-~～—–至到]\\s*\\d{1,2})?\\s*(?:大节|节)")
        val weekWitness = Regex("\\d{1,2}(?:\\s*[-~～—–至到]\\s*\\d{1,2})?\\s*周")
        return dayWitness.containsMatchIn(text) ||
            periodWitness.containsMatchIn(text) ||
            weekWitness.containsMatchIn(text)
    }
}
