package com.cyrovio.schedule.core.data.study

/** 学习数据共用的文本工具：分词、命中计数、全部命中判定、片段与阅读时长。 */
object StudyText {
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /** 按非字母数字切分并转小写。 */
    fun tokens(text: String): List<String> =
        text.lowercase().split(separators).filter { it.isNotBlank() }

    /** 查询词：去重后的 token。 */
    fun queryTokens(query: String): List<String> = tokens(query).distinct()

    /** 各 token 在文本中出现次数之和（不区分大小写）。 */
    fun hitCount(text: String, tokens: List<String>): Int {
        val hay = text.lowercase()
        return tokens.sumOf { t ->
            var count = 0
            var from = hay.indexOf(t)
            while (from >= 0) { count++; from = hay.indexOf(t, from + t.length) }
            count
        }
    }

    /** 全部 token 都出现在文本中（AND）。 */
    fun matches(text: String, tokens: List<String>): Boolean {
        val hay = text.lowercase()
        return tokens.all { hay.contains(it) }
    }

    /** 以第一个命中处为中心截取的片段；无命中取开头。 */
    fun snippet(text: String, tokens: List<String>, length: Int = 60): String {
        val flat = text.replace(Regex("\\s+"), " ").trim()
        if (flat.length <= length) return flat
        val hay = flat.lowercase()
        val at = tokens.map { hay.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: 0
        val start = (at - length / 3).coerceIn(0, flat.length - length)
        val end = start + length
        return (if (start > 0) "…" else "") + flat.substring(start, end) + (if (end < flat.length) "…" else "")
    }

    /** 阅读时长（分钟）：每分钟约 300 字，非空至少 1 分钟。 */
    fun readingMinutes(text: String): Int {
        val chars = text.count { !it.isWhitespace() }
        return if (chars == 0) 0 else (chars + 299) / 300
    }
}
