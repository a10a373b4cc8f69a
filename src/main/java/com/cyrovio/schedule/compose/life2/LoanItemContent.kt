/*
 * Renders one loan record of a lazy list: invoke fetches the record by index and shows
 * loanCardContent inside a CampusCard, in a Column padded 16dp horizontally and 3dp vertically.
 * The state, overdue-day and fine lookups and the renew and return callbacks are forwarded
 * unchanged.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.LoanRecord

private class LoanItemContent(
    private val items: List<LoanRecord>,
    private val loanStateOf: (LoanRecord) -> LoanState?,
    private val overdueDaysOf: (LoanRecord) -> Int,
    private val fineCentsOf: (LoanRecord) -> Int,
    private val onRenew: (LoanRecord) -> Unit,
    private val onReturn: (LoanRecord) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val r = items[i]
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            CampusCard {
                loanCardContent(r, loanStateOf, overdueDaysOf, fineCentsOf, onRenew, onReturn)
            }
        }
    }
}
