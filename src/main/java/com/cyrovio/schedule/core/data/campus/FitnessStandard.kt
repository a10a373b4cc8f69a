/*
 * Grades a value against one item's sex-specific lines: each check picks the male or female
 * thresholds, and a set upper bound caps the accepted range.
 */
package com.cyrovio.schedule.core.data.campus

/**
 * 体测标准阈值表
 */
data class FitnessStandard(
    val item: FitnessItem,
    val maleQualified: Double,    // 男生及格线
    val femaleQualified: Double,  // 女生及格线
    val maleExcellent: Double? = null,  // 男生优秀线
    val femaleExcellent: Double? = null,// 女生优秀线
    val maleUpper: Double? = null,      // 男生上限
    val femaleUpper: Double? = null     // 女生上限
) {
    /**
     * Direction follows higherIsBetter, so a 50 m time of 8.5 passes a 9.0 line, and any upper
     * bound is checked as well.
     */
    fun isQualified(item: FitnessItem, value: Double, male: Boolean): Boolean {
        val q = if (male) maleQualified else femaleQualified
        val u = if (male) maleUpper else femaleUpper
        return (if (item.higherIsBetter) value >= q else value <= q) &&
               (u == null || value <= u)
    }

    fun isExcellent(item: FitnessItem, value: Double, male: Boolean): Boolean {
        val e = if (male) maleExcellent else femaleExcellent
        val q = if (male) maleQualified else femaleQualified
        val u = if (male) maleUpper else femaleUpper
        // 如果有特定的上限（如 BMI），则只要在及格线与上限之间就是优秀
        if (u != null) return value >= q && value <= u
        // 没有自定义优秀线时，直接使用及格线
        val threshold = e ?: q
        // With an excellent line of 15 and a pass line of 10, 12 pull-ups return false; with no
        // excellent line set, they return true.
        return if (item.higherIsBetter) value >= threshold
        else value <= threshold
    }
}
