/*
 * Three result grades in declared order, each with a Chinese label.
 */
package com.cyrovio.schedule.core.data.campus

/**
 * 体测等级
 */
enum class FitnessLevel(val label: String) {
    EXCELLENT("优秀"),
    QUALIFIED("合格"),
    UNQUALIFIED("不合格")
}
