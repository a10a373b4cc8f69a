/*
 * Holds a return callback and a loan, so calling this object passes that loan's id.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.LoanRecord

private class ReturnClickAction(
    private val onReturn: (String) -> Unit,
    private val loan: LoanRecord,
) : () -> Unit {
    override fun invoke() {
        onReturn(loan.id)
    }
}
