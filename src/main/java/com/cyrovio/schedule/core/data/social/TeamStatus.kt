package com.cyrovio.schedule.core.data.social

/** 组队状态 —— 可加入 / 已满员 / 已关闭 / 已取消 / 已过期。 */
enum class TeamStatus(val label: String) {
    /**
     * Reordering these entries changes their ordinal and the order values() returns.
     */
    OPEN("可加入"),
    FULL("已满员"),
    CLOSED("已关闭"),
    CANCELLED("已取消"),
    EXPIRED("已过期"),
}
