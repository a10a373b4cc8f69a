package com.cyrovio.schedule.core.data.study

/**
 * 学习仪表盘数据
 */
data class GoalDashboard(
    val total: Int,
    val active: Int,
    val completed: Int,
    val averageProgress: Float,       // 平均完成率
    val totalPoints: Int,             // 累计获得的积分
    val atRisk: Int,                  // 有风险的目标数
    val bestStreak: Int,              // 最长连续天数
)
