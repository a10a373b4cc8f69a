/*
 * Draws one sport venue from a lazy list as a card that shows its free slots for the booking date.
 * The booking and check-in actions are bound to the venue here. Booking passes the venue and date
 * on with the times the card chooses. Check-in writes the venue into the state the caller passed
 * in.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.SportVenue

private class SportVenueItem(
    private val items: List<SportVenue>,
    private val bookingDate: String,
    private val freeSlotsOf: (SportVenue, String) -> List<SportFreeSlot>,
    private val onBook: (SportVenue, String, String, String) -> Unit,
    private val checkInVenueState: MutableState<SportVenue?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val venue = items[index]
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Free slots are looked up again only when the venue, date or lookup changes.
            val slots = remember(venue.id, bookingDate, freeSlotsOf) { freeSlotsOf(venue, bookingDate) }
            // The lambda is kept across recompositions until onBook, venue or bookingDate changes,
            // so the card gets the same function each time. For example, booking times a to b
            // calls onBook(venue, bookingDate, a, b).
            val bookSlot: (String, String) -> Unit = remember(onBook, venue, bookingDate) {
                { startTime, endTime -> onBook(venue, bookingDate, startTime, endTime) }
            }
            // Check-in stores this venue in checkInVenueState, and the lambda is rebuilt only when
            // the venue changes.
            val checkIn: () -> Unit = remember(venue) { { checkInVenueState.value = venue } }
            SportVenueCard(
                venue = venue,
                bookingDate = bookingDate,
                freeSlots = slots,
                onBook = bookSlot,
                onCheckIn = checkIn
            )
        }
    }
}
