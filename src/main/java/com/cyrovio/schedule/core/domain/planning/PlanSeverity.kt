/*
 * Three issue severity levels, each pairing a display label with a text stating its effect on
 * placement.
 */
package com.cyrovio.schedule.core.domain.planning

/** 问题的严重程度：阻止、提醒或说明性提示。 */
enum class PlanSeverity(
    val label: String,
    val rule: String,
) {
    BLOCK(label = "阻止", rule = "出现任一条即禁止落位"),
    WARN(label = "提醒", rule = "可以落位，但需要用户确认"),
    INFO(label = "提示", rule = "不影响落位，只说明背景"),
}
