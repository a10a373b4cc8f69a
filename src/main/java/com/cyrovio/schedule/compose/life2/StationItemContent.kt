/*
 * Draws one pickup-station row of a lazy list inside a padded column, picking the station by
 * index. It places stationCardContent inside a CampusCard, whose onClick opens that station.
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
import com.cyrovio.schedule.core.data.campus.PickupStation

@Composable
private fun LazyItemScope.StationItemContent(
    index: Int,
    items: List<PickupStation>,
    onOpenStation: (PickupStation) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // items[index] throws if index is outside the list.
        val station = items[index]
        // Remembered per callback and station, so CampusCard gets the same lambda until either one
        // changes.
        val handleOpenStation = remember(onOpenStation, station) {
            { onOpenStation(station) }
        }
        CampusCard(onClick = handleOpenStation) {
            stationCardContent(station = station)
        }
    }
}
