/*
 * Renders one dining window of a lazy list as a padded card, called with a list index, and hands
 * the card this window's queue snapshot and an action that opens the given hall.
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
import com.cyrovio.schedule.core.data.campus.DiningHall
import com.cyrovio.schedule.core.data.campus.DiningWindow
import com.cyrovio.schedule.core.data.campus.QueueSnapshot

internal class CampusWindowItem(
    private val items: List<DiningWindow>,
    private val queueMap: Map<String, QueueSnapshot>,
    private val hall: DiningHall,
    private val onOpenHall: (DiningHall) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val window = items[index]
        Column(
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 3.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DiningWindowCard(
                window = window,
                snapshot = queueMap[window.id],
                openHallAction = remember(hall, onOpenHall) { OpenHallAction(hall, onOpenHall) }
            )
        }
    }
}
