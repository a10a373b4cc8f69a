/*
 * Pairs streak day thresholds with bonus amounts, declared in increasing order of days.
 */
package com.cyrovio.schedule.compose.life

/**
 * 连续天数里程碑：达到的天数及对应奖励
 */
internal enum class StreakMilestone(val days: Int, val bonus: Int) {
    DAY_3(3, 1),
    DAY_7(7, 3),
    DAY_15(15, 8),
    DAY_30(30, 20)
}
