/*
 * Draws one parcel row of a lazy list inside a padded column, picking the parcel by index. It
 * finds the parcel's station name and passes ParcelCard a remembered callback that is bound to
 * that parcel.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.Parcel
import com.cyrovio.schedule.core.data.campus.PickupStation

@Composable
private fun LazyItemScope.ParcelItemContent(
    index: Int,
    items: List<Parcel>,
    stations: List<PickupStation>,
    onMarkPickedUp: (Parcel) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val parcel = items[index]
        // Uses the first station whose id matches; no match or a null name gives an empty string.
        val stationName = stations.firstOrNull { it.id == parcel.stationId }?.name.orEmpty()
        // Keyed on the callback and the parcel, so the same lambda instance is reused across
        // recompositions until either one changes.
        val handleMarkPickedUp = remember(onMarkPickedUp, parcel) {
            { onMarkPickedUp(parcel) }
        }
        ParcelCard(parcel = parcel, stationName = stationName, onMarkPickedUp = handleMarkPickedUp)
    }
}
