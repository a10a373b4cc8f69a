/*
 * Describes an event signup with its capacity and signed counts, and derives whether it is full
 * and how many seats remain.
 */
package com.cyrovio.schedule.compose.life

/**
 * 活动报名信息
 */
data class SignupEvent(
    val id: String,
    val title: String,
    val time: String,
    val location: String,
    val organizer: String,
    val capacity: Int,
    val signedCount: Int,
    val signed: Boolean,
    val phase: SignupPhase = SignupPhase.UPCOMING,
    val deadline: String = "",
    val description: String = ""
) {
    /**
     * A capacity of zero or less is never reported as full.
     */
    val full: Boolean get() = capacity > 0 && signedCount >= capacity
    /**
     * Clamped at zero, so capacity 10 with 12 signed gives 0 rather than -2.
     */
    val remaining: Int get() = (capacity - signedCount).coerceAtLeast(0)
}
