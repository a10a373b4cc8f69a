package com.cyrovio.schedule.core.data.study

/**
 * 库内统计。
 *
 * 包含"多少篇 / 多少分区 / 多少词 / 多少收藏 / 多少已标签 / 阅读总时长(分钟)"。
 */
data class NoteStats(
    val notes: Int,
    val sections: Int,
    val words: Int,
    val favorites: Int,
    val tagged: Int,
    val readingMinutes: Int,
) {
    /** 平均每篇分区数（浮点）。 */
    val averageSections: Float get() = if (notes == 0) 0f else sections.toFloat() / notes
}
