package com.cyrovio.schedule.core.data.campus

/**
 * 体测成绩结果
 */
data class FitnessResult(
    val item: FitnessItem,
    val value: Double,          // 测试数值（用于比较和计算）
    val level: FitnessLevel,    // 等级判定
    val standardText: String    // 标准文案
)
