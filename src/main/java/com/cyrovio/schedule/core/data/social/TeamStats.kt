package com.cyrovio.schedule.core.data.social

/** 组队统计。 */
data class TeamStats(
    val total: Int,
    val open: Int,
    val full: Int,
    val joinable: Int,
    val byKind: Map<TeamKind, Int>,
    val seatsLeft: Int,
    val soonest: TeamUpPost?,
    val pendingRequests: Int,
)
