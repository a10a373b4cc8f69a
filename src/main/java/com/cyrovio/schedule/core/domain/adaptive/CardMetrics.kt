/*
 * Holds the per-card display values the UI reads: the title line cap, meta visibility, sizes in dp
 * and the compact flag.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 卡片的具体显示参数。UI 只读字段。
 */
data class CardMetrics(
    /** 标题最多显示行数 */
    val titleLines: Int,
    /** 是否显示次信息（时间等） */
    val showsMeta: Boolean,
    /** 标记图标尺寸（dp） */
    val iconSizeDp: Float,
    /** 卡片圆角（dp） */
    val cornerRadiusDp: Float,
    /** 内边距（dp） */
    val contentPaddingDp: Float,
    /** 最小触控尺寸（dp） */
    val minimumTouchDp: Float,
    /** 是否处于紧凑化状态 */
    val compact: Boolean,
) {
    /**
     * Read-only alias that returns the compact constructor value.
     */
    val isCompact: Boolean get() = compact
}
