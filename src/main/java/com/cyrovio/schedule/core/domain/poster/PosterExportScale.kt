/*
 * Ties each export multiplier to an integer factor, a string id and display text, so that stored
 * values map back to entries.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 导出缩放倍数。
 *
 * 找不到对应 id / factor 时回落到 [X1]。
 */
enum class PosterExportScale(
    val factor: Int,
    val id: String,
    val label: String,
    val hint: String,
) {
    X1(1, "1x", "标准", "文件最小，适合聊天分享"),
    X2(2, "2x", "高清", "看细节不糊，推荐保存相册"),
    X3(3, "3x", "超清", "打印/大屏，文件较大");

    companion object {
        fun fromId(id: String): PosterExportScale =
            entries.firstOrNull { it.id == id } ?: X1

        /**
         * Only factors 1, 2 and 3 match, so an input of 4 yields X1.
         */
        fun fromFactor(factor: Int): PosterExportScale =
            entries.firstOrNull { it.factor == factor } ?: X1
    }
}
