/*
 * Describes one bookable clinic slot, with times as minutes from midnight; remaining seats and the
 * session label are derived from these fields.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate

data class ClinicSlot(
    val id: String,
    val departmentId: String,
    val doctorId: String,
    val date: LocalDate,
    val startMinute: Int,
    val endMinute: Int,
    val capacity: Int,
    val booked: Int = 0,
    val feeCents: Long = 0L,
    val room: String = ""
) {
    /**
     * Overbooking is clamped to zero, so capacity 5 with 7 booked gives 0 remaining and available
     * is false.
     */
    val remaining: Int get() = (capacity - booked).coerceAtLeast(0)
    val available: Boolean get() = remaining > 0

    val sessionLabel: String get() = if (startMinute < 12 * 60) "上午" else "下午"

    val timeText: String get() = "${minuteText(startMinute)}-${minuteText(endMinute)}"
}
