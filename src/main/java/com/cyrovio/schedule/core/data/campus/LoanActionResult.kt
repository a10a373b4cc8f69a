/*
 * Reports a loan action's outcome: a success flag, a message, and optionally the affected loan and
 * book.
 */
package com.cyrovio.schedule.core.data.campus

data class LoanActionResult(
    val ok: Boolean,
    val message: String,
    val loan: LoanRecord? = null,
    val book: BookItem? = null,
)
