package com.cyrovio.schedule.core.domain.report

/** 单周进度预测点。 */
data class ForecastPoint(
    val week: Int,
    val actualMinutes: Int,      // 真实产出
    val projectedMinutes: Int,   // 预测产出
    val projected: Boolean,      // 是否仍属预测段
) {
    /** 折线用：真实段取 actual，预测段取 projected。 */
    val displayMinutes: Int get() = if (projected) projectedMinutes else actualMinutes
}
