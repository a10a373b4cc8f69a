/*
 * Renders one card transaction per lazy list index and implements the composable item function
 * type, so an instance can be passed directly where a lazy list expects its item content.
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
import com.cyrovio.schedule.core.data.campus.CardTransaction

class CampusCardTransactionItem(
    private val items: List<CardTransaction>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the list must be sized to
        // items.
        val item = items[i]
        // Vertical padding of 3dp on each side leaves 6dp between neighbouring cards.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CampusCard {
                CampusCardTransactionContent(item)
            }
        }
    }
}
