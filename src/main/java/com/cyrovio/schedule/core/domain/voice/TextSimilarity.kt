package com.cyrovio.schedule.core.domain.voice

/** 两段短文本的相似度（0..1）：1 − 编辑距离 / 较长一方的长度。 */
object TextSimilarity {
    fun similarity(a: String, b: String): Float {
        if (a == b) return 1f
        if (a.isEmpty() || b.isEmpty()) return 0f
        var prev = IntArray(b.length + 1) { it }
        var cur = IntArray(b.length + 1)
        for (i in 1..a.length) {
            cur[0] = i
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + cost)
            }
            val t = prev; prev = cur; cur = t
        }
        return 1f - prev[b.length].toFloat() / maxOf(a.length, b.length)
    }
}
