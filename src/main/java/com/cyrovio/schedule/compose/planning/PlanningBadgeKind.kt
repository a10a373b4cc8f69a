/*
 * Planning badge kinds, each carrying the label shown for it.
 */
package com.cyrovio.schedule.compose.planning

/**
 * 规划徽章类型。
 */
enum class PlanningBadgeKind(val label: String) {
    Conflict("冲突"),
    Move("调课"),
    Suggestion("建议"),
}
