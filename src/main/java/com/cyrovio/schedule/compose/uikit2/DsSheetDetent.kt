package com.cyrovio.schedule.compose.uikit2

/**
 * 浮动底部弹层高度档位
 *
 * ## 语义
 * - Auto：不指定固定比例
 * - Half：半屏
 * - Expanded：接近全屏
 */
enum class DsSheetDetent(val fraction: Float) {
    /**
     * Auto's 0 is a marker, not a height fraction.
     */
    Auto(0f),
    Half(0.5f),
    Expanded(0.92f),
}
