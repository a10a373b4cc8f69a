package com.cyrovio.schedule.core.data.study

const val INTERRUPTION_PENALTY_MINUTES = 2

fun FocusSession.isSubstantial(): Boolean {
    // Substantial means at least 80% done: 25 planned minutes needs 20 actual.
    return actualMinutes() >= plannedMinutes * 0.8
}

fun List<FocusSession>.mostInterrupted(): FocusSession? {
    return maxByOrNull { it.interruptionCount() }
}

fun List<FocusSession>.totalEffectiveMinutes(): Int {
    return sumOf { it.effectiveMinutes() }
}
