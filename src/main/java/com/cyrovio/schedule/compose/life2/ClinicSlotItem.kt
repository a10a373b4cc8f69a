/*
 * Draws one clinic slot row of a lazy list, picking the slot by index and showing its content
 * inside a clickable card whose click handler receives the shared bookingSlot state.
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

import com.cyrovio.schedule.core.data.campus.ClinicSlot

class ClinicSlotItem(
    private val items: List<ClinicSlot>,
    private val bookingSlot: MutableState<ClinicSlot?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val slot = items[index]

        Column(
            modifier = Modifier
                .padding(vertical = 3.dp, horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Keyed on slot, so the same handler object is kept across recompositions and is
            // rebuilt only when the slot at this index changes.
            val onClick = remember(slot) {
                ClinicSlotClick(slot, bookingSlot)
            }
            CampusCard(
                onClick = onClick,
            ) {
                ClinicSlotContent(slot)
            }
        }
    }
}
