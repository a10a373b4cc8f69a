/*
 * Holds one book loan with its dates, renewal count and daily fine in cents.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class LoanRecord(
    val id: String,
    val bookId: String,
    val bookTitle: String,
    val borrowedAt: LocalDate,
    val dueAt: LocalDate,
    val returnedAt: LocalDate? = null,
    val renewCount: Int = 0,
    val fineCentsPerDay: Long = 10L,
    val renewable: Boolean = true,
) {
    /**
     * Counts whole days from borrowing to the due date, floored at zero, so a due date before the
     * borrow date yields 0.
     */
    val loanDays: Long
        get() = ChronoUnit.DAYS.between(borrowedAt, dueAt).coerceAtLeast(0L)
}
