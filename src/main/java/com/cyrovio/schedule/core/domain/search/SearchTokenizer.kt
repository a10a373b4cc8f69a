/*
 * Normalizes text and derives tokens from it: tokens builds the recall tokens, coreTokens the
 * scoring tokens, and initials builds pinyin-initial strings. fuzzyEquals matches terms within one
 * edit. Each tokenizing entry first runs normalize, which applies NFKC to each char on its own and
 * then lowercases. normalizeDetailed also keeps an index map from the normalized text back to the
 * source chars. initials looks up each char in PINYIN_INITIALS, which places the char's GB2312
 * code among sorted segment starts.
 */
package com.cyrovio.schedule.core.domain.search

import java.text.Normalizer

/**
 * 搜索分词器：NFKC 归一化（全/半角、兼容字）+ 小写；
 * 拉丁词按连续字母/数字成词；CJK 串展开为单字与相邻二元词组。
 * 另提供拼音首字母串，无需拼音依赖。
 */
object SearchTokenizer {

    fun normalize(text: String): String = normalizeDetailed(text).text

    /**
     * Normalizing char by char lets map[k] give the source index of output char k. Full-width "Ａ１"
     * becomes "a1" with map [0,1], and a char that expands, like "㎏" → "kg", repeats its index.
     */
    fun normalizeDetailed(text: String): NormalizedText {
        if (text.isEmpty()) return NormalizedText("", IntArray(0))
        val builder = StringBuilder(text.length)
        val map = ArrayList<Int>(text.length)
        for (i in text.indices) {
            val normalized = Normalizer.normalize(text[i].toString(), Normalizer.Form.NFKC)
            for (c in normalized) {
                builder.append(c.lowercaseChar())
                map.add(i)
            }
        }
        return NormalizedText(builder.toString(), map.toIntArray())
    }

    /** 召回用 token：拉丁词 + CJK 单字 + CJK 二元词组 + 首字母串 */
    fun tokens(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val s = normalize(text)
        // The LinkedHashSet drops duplicates and keeps first-seen order.
        val out = LinkedHashSet<String>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                isCjk(c) -> {
                    var j = i
                    while (j < s.length && isCjk(s[j])) j++
                    val run = s.substring(i, j)
                    // For the run "高数学" this adds 高, 高数, 数, 数学, 学, then initials(run) because the
                    // run has two or more chars.
                    for (k in run.indices) {
                        out.add(run[k].toString())
                        if (k + 1 < run.length) out.add(run.substring(k, k + 2))
                    }
                    if (run.length >= 2) out.add(initials(run))
                    i = j
                }
                isAsciiWord(c) -> {
                    var j = i
                    while (j < s.length && isAsciiWord(s[j])) j++
                    out.add(s.substring(i, j))
                    i = j
                }
                else -> i++
            }
        }
        val whole = initials(s)
        // initials keeps only CJK chars. At least one a-z letter means at least one char was found
        // in the table, since unlisted chars stay as CJK.
        if (whole.length >= 2 && whole.any { it in 'a'..'z' }) out.add(whole)
        return out.toList()
    }

    /**
     * 评分用核心 token：CJK 单字 + 拉丁连续词，**不生成 CJK 二元词组**。
     */
    fun coreTokens(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val s = normalize(text)
        val out = LinkedHashSet<String>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // Unlike tokens, each CJK char is added alone, with no bigrams or initials.
                isCjk(c) -> { out.add(c.toString()); i++ }
                isAsciiWord(c) -> {
                    var j = i
                    while (j < s.length && isAsciiWord(s[j])) j++
                    out.add(s.substring(i, j))
                    i = j
                }
                else -> i++
            }
        }
        return out.toList()
    }

    /** 拼音首字母（只取 CJK 字符；表中未收录的原样保留汉字） */
    fun initials(text: String): String {
        if (text.isEmpty()) return ""
        val s = normalize(text)
        val builder = StringBuilder(s.length)
        for (c in s) {
            // Non-CJK chars are dropped. CJK chars missing from the table are kept unchanged.
            if (isCjk(c)) builder.append(PINYIN_INITIALS[c] ?: c)
        }
        return builder.toString()
    }

    /** 单词典词模糊判等：相同 / 前缀 / 一处替换·插入·删除·相邻换位 */
    fun fuzzyEquals(a: String, b: String): Boolean {
        if (a == b) return true
        // Terms shorter than 3 chars only match exactly.
        if (a.length < 3 || b.length < 3) return false
        if (a.any { it in '0'..'9' } || b.any { it in '0'..'9' }) return false // 含数字不近似
        if (kotlin.math.abs(a.length - b.length) > 1) return false
        val common = minOf(a.length, b.length)
        var i = 0
        // i is the length of the common prefix. If it reaches the shorter length, the lengths
        // differ by at most one, so they differ at most by one trailing char.
        while (i < common && a[i] == b[i]) i++
        if (i == common) return true // 前缀关系
        return when {
            a.length == b.length -> {
                // Substitution at i, or a swap of i and i+1: "teacher" vs "taecher" stops at i=1,
                // the swapped pair matches, and the rest from 3 is equal.
                a.regionMatches(i + 1, b, i + 1, a.length - i - 1) ||
                    (i + 1 < a.length && a[i] == b[i + 1] && a[i + 1] == b[i] &&
                        a.regionMatches(i + 2, b, i + 2, a.length - i - 2))
            }
            // Deletion of a[i]: "room" vs "rom" stops at i=2, then a from 3 ("m") matches b from 2
            // ("m").
            a.length > b.length -> a.regionMatches(i + 1, b, i, b.length - i)
            else -> b.regionMatches(i + 1, a, i, a.length - i)
        }
    }

    /**
     * Expects text that is already normalized; any uppercase char fails.
     */
    fun isAsciiOnly(text: String): Boolean =
        text.isNotEmpty() && text.all { it in 'a'..'z' || it in '0'..'9' }

    private fun isAsciiWord(c: Char): Boolean = c in 'a'..'z' || c in '0'..'9'

    fun isCjk(c: Char): Boolean =
        c in '\u4E00'..'\u9FFF' || c in '\u3400'..'\u4DBF' || c in '\uF900'..'\uFAFF'
}

/**
 * 汉字 → 拼音首字母（小写）。GB2312 一级汉字按拼音排序，按各首字母第一个字的区位码分段即可；
 * 二级汉字与 GB2312 之外的字不收录（返回 null）。
 */
private object PINYIN_INITIALS {
    private val gb2312 = java.nio.charset.Charset.forName("GB2312")
    private const val LETTERS = "abcdefghjklmnopqrstwxyz"
    private val starts = intArrayOf(
        0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8,
        0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1,
    )

    operator fun get(c: Char): Char? {
        // An ASCII char, or a char GB2312 cannot encode (replaced by a single byte), gives one
        // byte and returns null.
        val bytes = c.toString().toByteArray(gb2312)
        if (bytes.size != 2) return null
        // Joins the two bytes into one big-endian code; `and` and `shl` are applied left to right.
        val code = (bytes[0].toInt() and 0xFF shl 8) or (bytes[1].toInt() and 0xFF)
        if (code < starts[0] || code > 0xD7F9) return null
        // starts is ascending with one entry per letter of LETTERS (23 each). indexOfLast picks
        // the last segment whose start is ≤ code.
        return LETTERS[starts.indexOfLast { code >= it }]
    }
}
