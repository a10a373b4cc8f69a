/*
 * Supplies the per-index composable body for a lazy list of reservations. Each call reads the
 * reservation at the given index and hands it, together with the shared cancel callback, to the
 * card content inside a column.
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
import com.cyrovio.schedule.core.data.campus.Reservation

// Renders one reservation row of the library screen inside a padded card.
internal class ReservationItemContent(
    private val items: List<Reservation>,
    private val onCancelReservation: (Reservation) -> Unit,
) {
    /**
     * The index must lie within items, because an out-of-range index throws from the list lookup.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        with(lazyItemScope) {
            val item = items[index]
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 3.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // onCancelReservation is passed through unchanged, so every row gets the same
                // callback, called with whichever reservation that row's card hands to it.
                CampusCard(
                    content = {
                        ReservationCardContent(reservation = item, onCancel = onCancelReservation)
                    }
                )
            }
        }
    }
}
