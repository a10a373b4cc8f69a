/*
 * Holds the timer durations, the long-break interval and the daily goal.
 */
package com.cyrovio.schedule.core.data.study

data class FocusSettings(
    val focusMinutes: Int = 25,
    val shortBreakMinutes: Int = 5,
    val longBreakMinutes: Int = 15,
    val longBreakEvery: Int = 4,
    val dailyGoalMinutes: Int = 120
) {
    /**
     * Returns a copy with durations and the interval raised to at least 1 and the goal to at least
     * 0, so e.g. longBreakEvery 0 becomes 1.
     */
    fun normalized(): FocusSettings = FocusSettings(
        focusMinutes = focusMinutes.coerceAtLeast(1),
        shortBreakMinutes = shortBreakMinutes.coerceAtLeast(1),
        longBreakMinutes = longBreakMinutes.coerceAtLeast(1),
        longBreakEvery = longBreakEvery.coerceAtLeast(1),
        dailyGoalMinutes = dailyGoalMinutes.coerceAtLeast(0)
    )
}
