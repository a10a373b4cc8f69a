package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate

/** 借阅预约（占位/排队）。 */
data class Reservation(
    val id: String,
    val bookId: String,
    val bookTitle: String,
    val createdAt: LocalDate,
    val expiresAt: LocalDate,
    val queuePosition: Int,
    val state: ReservationState = ReservationState.WAITING,
)
