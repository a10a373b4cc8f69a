package com.cyrovio.schedule.core.domain.a11y

/**
 * 一个前景/背景配对的对比结果。
 *
 * @property purpose 配对用途说明，便于生成报告（如“正文 / 页面底”）
 * @property foreground 前景色（已铺到 [background] 之上）
 * @property background 背景色
 * @property ratio WCAG 对比度（1..21）
 * @property grade 达标等级
 * @property sizeClass 文本尺寸分类，用于决定达标阈值
 */
data class ContrastPair(
    val purpose: String,
    val foreground: Rgb,
    val background: Rgb,
    val ratio: Double,
    val grade: ContrastGrade,
    val sizeClass: TextSizeClass = TextSizeClass.Normal
) {
    /** 是否按 [sizeClass] 达到 AA（大文本用 AA large 阈值）。 */
    val passesAa: Boolean
        get() = when (sizeClass) {
            // Large text only needs the AA large threshold; every other size class is held to the
            // normal AA threshold.
            TextSizeClass.Large -> ratio >= ContrastGrade.AaLarge.minRatio
            else -> ratio >= ContrastGrade.Aa.minRatio
        }

    /** 是否按 [sizeClass] 达到 AAA（大文本阈值为 4.5:1）。 */
    val passesAaa: Boolean
        get() = when (sizeClass) {
            // This 4.5 literal equals ContrastPolicy.AaNormal, so the two must change together.
            TextSizeClass.Large -> ratio >= 4.5
            else -> ratio >= ContrastGrade.Aaa.minRatio
        }
}
