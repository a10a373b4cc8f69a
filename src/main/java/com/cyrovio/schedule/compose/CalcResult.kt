package com.cyrovio.schedule.compose

// ---------------------------- 计算器 ----------------------------

internal data class CalcResult(
    val total: Int,
    val standard: Int,
    val bonus: Int,
    val level: String,
    val details: List<Triple<String, Int, Double>>,
)
