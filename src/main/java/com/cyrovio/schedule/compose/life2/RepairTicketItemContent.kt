/*
 * Renders one repair ticket card for a lazy list: Content takes a row index, looks up that ticket
 * in the held list and draws it padded inside a CampusCard through RepairTicketCardContent.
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
import com.cyrovio.schedule.core.data.campus.RepairTicket

/**
 * Item content provider for repair ticket card list.
 */
class RepairTicketItemContent(
    private val items: List<RepairTicket>,
    private val onCancelRepair: (RepairTicket) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CampusCard {
                // Every card gets the same onCancelRepair callback, which receives the ticket of
                // that card rather than its index.
                RepairTicketCardContent(item, onCancelRepair)
            }
        }
    }
}
