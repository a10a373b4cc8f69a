/*
 * Renders the body of one venue booking card: a row with the venue name and time text beside a
 * state badge, then a cancel button for reserved bookings only. The venue name comes from matching
 * booking.venueId against the venues list the caller passes in. Cancelling only hands booking.id
 * to onCancelBooking and changes no state here, so the card changes only when the caller supplies
 * a new booking.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.BookingState
import com.cyrovio.schedule.core.data.campus.SportVenue
import com.cyrovio.schedule.core.data.campus.VenueBooking

@Composable
private fun ColumnScope.CampusBookingCardContent(
    booking: VenueBooking,
    onCancelBooking: (String) -> Unit,
    venues: List<SportVenue>,
) {
    Row(verticalAlignment = Alignment.Top) {
        // weight(1f) gives the text column all width left over, so the badge keeps its natural
        // size at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // Linear search on each composition; when no venue has this id, the fallback label is
            // shown instead.
            val venue = venues.find { it.id == booking.venueId }
            DsText(
                text = venue?.name ?: "场馆",
                style = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            // With startHour 9, endHour 11 and an empty purpose this gives "<date> 9:00-11:00",
            // with hours not zero-padded; a purpose "gym" appends " · gym".
            DsText(
                text = "${booking.date} ${booking.startHour}:00-${booking.endHour}:00" +
                    if (booking.purpose.isNotEmpty()) " · ${booking.purpose}" else "",
                style = DsType.helper,
                maxLines = 2,
            )
        }
        Spacer(Modifier.width(8.dp))
        DsBadge(
            text = booking.state.label,
            kind = when (booking.state) {
                BookingState.RESERVED -> DsBadgeKind.Primary
                BookingState.USED -> DsBadgeKind.Success
                BookingState.CANCELLED -> DsBadgeKind.Neutral
                BookingState.EXPIRED -> DsBadgeKind.Neutral
            },
        )
    }
    if (booking.state == BookingState.RESERVED) {
        Spacer(Modifier.height(8.dp))
        // remember keyed on the callback and the booking keeps one click lambda across
        // recompositions until either changes.
        CampusActionButton(
            label = "取消预约",
            onClick = remember(onCancelBooking, booking) { { onCancelBooking(booking.id) } },
            tone = CampusButtonTone.Error,
        )
    }
}
