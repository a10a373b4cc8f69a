package com.cyrovio.schedule.core.data.social

/**
 * 递增冷却策略：基础冷却时长、每次被拒追加的时长、冷却上限（小时），
 * 以及每日请求次数上限。
 */
data class CooldownPolicy(
    val baseHours: Long = 24L,
    val extraHoursPerDecline: Long = 24L,
    val maxHours: Long = 24L * 7,
    val dailyRequestLimit: Int = 5,
)
