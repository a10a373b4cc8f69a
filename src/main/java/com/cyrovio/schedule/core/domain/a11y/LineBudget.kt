package com.cyrovio.schedule.core.domain.a11y

/**
 * 折行预算：单行字符上限 × 层级最大行数。
 * 文本超出预算时，需截断并给出 ellipsized 后的实际显示串。
 */
data class LineBudget(
    /** 层级最多允许几行（已应用 AdaptUp/Down 收敛）。Int.MAX_VALUE 表示不截断。 */
    val maxLines: Int,
    /** 单行字符数估算。 */
    val charsPerLine: Int,
) {
    /** 期望最多能容纳的字符总数。maxLines == Int.MAX_VALUE 时返回 Int.MAX_VALUE。 */
    val maxChars: Int
        get() = if (maxLines == Int.MAX_VALUE) Int.MAX_VALUE else maxLines * charsPerLine

    /** 传入文本是否没有超出预算。 */
    fun fits(text: String): Boolean = text.length <= maxChars
}
