package com.cyrovio.schedule.core.domain.search

/**
 * 规范化文本 + 原文下标映射。
 *
 * 搜索按"规范化文本"匹配，但命中位置需要回到"原始文本"才能做高亮，
 * 因此必须保留映射。
 *
 * @property text 规范化后的文本
 * @property offsets offsets[i] = 规范化文本第 i 个字符对应的原文下标
 */
class NormalizedText(
    val text: String,
    val offsets: IntArray
) {
    /**
     * 把规范化文本中的 [normalizedIndex] 映射为原文起点下标。
     */
    fun sourceStart(normalizedIndex: Int): Int {
        return offsets[normalizedIndex]
    }

    /**
     * 把规范化文本中的 [normalizedIndexExclusive]（不含）映射为原文终点下标（不含）。
     */
    fun sourceEnd(normalizedIndexExclusive: Int): Int {
        // An empty prefix maps to 0.
        if (normalizedIndexExclusive <= 0) return 0
        // The end follows the last included char: offsets [0, 2, 3] with end 2 gives offsets[1] +
        // 1 = 3.
        return offsets[normalizedIndexExclusive - 1] + 1
    }
}
