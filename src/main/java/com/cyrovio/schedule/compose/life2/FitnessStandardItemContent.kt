/*
 * Draws one fitness standard in a lazy list: the item at the given index is padded 16dp sideways
 * and 3dp vertically and shown in a CampusCard whose content comes from standardCardContent.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.campus.FitnessStandard

class FitnessStandardItemContent(
    private val items: List<FitnessStandard>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index past the end of items throws here.
        val s = items.get(index)
        Column(modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 3.dp)) {
            CampusCard(content = standardCardContent(s))
        }
    }
}
