package com.cyrovio.schedule.core.data.study

// ---------------------------------------------------------------------------
// Daily Planner
// ---------------------------------------------------------------------------

fun DailyPlan.slackMinutes(): Int = capacityMinutes - totalMinutes

/**
 * Any overflow entry counts, even one already done.
 */
fun DailyPlan.hasOverflow(): Boolean = overflow.isNotEmpty()

/** First not-yet-done task, looking at scheduled tasks before overflow. */
fun DailyPlan.topTask(): PlannedTask? =
    scheduled.firstOrNull { !it.done } ?: overflow.firstOrNull { !it.done }
