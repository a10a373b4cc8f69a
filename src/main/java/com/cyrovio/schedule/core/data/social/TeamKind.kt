package com.cyrovio.schedule.core.data.social

/** 组队类型 —— 自习搭子 / 拼车 / 运动 / 课程项目 / 活动。 */
enum class TeamKind(val label: String, val minCapacity: Int, val maxCapacity: Int) {
    /**
     * Capacity runs from minCapacity to maxCapacity, and every kind's minimum is 2.
     */
    STUDY("自习搭子", 2, 12),
    CARPOOL("拼车", 2, 6),
    SPORT("运动", 2, 20),
    PROJECT("课程项目", 2, 8),
    ACTIVITY("活动", 2, 30),
}
