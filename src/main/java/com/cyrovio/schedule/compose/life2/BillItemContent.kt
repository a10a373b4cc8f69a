/*
 * Draws one row of a lazy utility-bill list. The lazy list calls invoke with a row index, the bill
 * at that index is drawn inside a padded CampusCard, and the pay callback passed to the
 * constructor is handed on to the card.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.UtilityBill

/** Row content of the utility bill list: one card per bill. */
class BillItemContent(
    private val items: List<UtilityBill>,
    private val onPayBill: (UtilityBill) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val bill = items[index]
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CampusCard {
                // Every row receives the same onPayBill instance.
                BillCardContent(bill, onPayBill)
            }
        }
    }
}
