package com.cyrovio.schedule.compose.uikit2

/** 栅格布局作用域，提供计算列宽的方法。 */
class DsGridScope(val columns: Int) {
    /** 根据总宽度计算单个列的宽度，除零安全。 */
    fun columnWidth(totalWidthDp: Float): Float =
        if (columns <= 0) 0f else totalWidthDp / columns
}
