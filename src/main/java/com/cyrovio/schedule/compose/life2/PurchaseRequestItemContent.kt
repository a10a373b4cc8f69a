/*
 * Supplies the per-index composable body for a lazy list of purchase requests. The caller keeps
 * the list, and each call looks up the request at the given index and places its card content
 * inside a column.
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
import com.cyrovio.schedule.core.data.campus.PurchaseRequest

// Renders one purchase request row of the library screen inside a padded card.
internal class PurchaseRequestItemContent(
    private val items: List<PurchaseRequest>,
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
                // The card's content lambda captures this row's request, so each card shows only
                // the data read for its own index.
                CampusCard(
                    content = {
                        PurchaseRequestCardContent(request = item)
                    }
                )
            }
        }
    }
}
