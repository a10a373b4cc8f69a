/*
 * Describes one campus activity and derives its signup status from capacity, signed count and a
 * time the caller passes in; a capacity of zero or less means no limit.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

data class CampusActivity(
    val id: String,
    val title: String,
    val clubId: String = "",
    val category: ActivityCategory,
    val startsAt: LocalDateTime,
    val endsAt: LocalDateTime,
    val location: String = "",
    val capacity: Int = 0,
    val signedCount: Int = 0,
    val creditPoints: Double = 0.0,
    val feeCents: Long = 0,
    val description: String = "",
    val tags: List<String> = emptyList(),
    /** 签到码 */
    val checkinCode: String = "",
    val signupDeadline: LocalDateTime? = null
) {
    val full: Boolean get() = capacity > 0 && signedCount >= capacity
    /**
     * Unlimited capacity reports Int.MAX_VALUE, and overbooking clamps to zero: capacity 30 with
     * 32 signed gives 0.
     */
    val remaining: Int get() = if (capacity <= 0) Int.MAX_VALUE else (capacity - signedCount).coerceAtLeast(0)
    fun started(now: LocalDateTime): Boolean = now >= startsAt
    fun finished(now: LocalDateTime): Boolean = now >= endsAt
    /**
     * With no signup deadline, signup closes once the activity starts; both checks include the
     * boundary instant.
     */
    fun deadlinePassed(now: LocalDateTime): Boolean =
        signupDeadline != null && now >= signupDeadline || (signupDeadline == null && started(now))
}
