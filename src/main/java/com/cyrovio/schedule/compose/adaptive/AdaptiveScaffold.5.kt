package com.cyrovio.schedule.compose.adaptive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsInset

// Navigation rail: a bordered, fixed-width column that lists the destinations and
// reports which one the user picks.
@Composable
fun AdaptiveNavigationRail(
    destinations: List<AdaptiveDestination>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    extended: Boolean = false,
    bottomInset: Dp = DsInset.safeBottom()
) {
    // Background and border come before padding, so the glass fills the strip under bottomInset
    // while items stay above it. A 0.dp border draws a one-pixel hairline.
    Column(
        modifier = modifier
            .width(if (extended) 196.dp else 76.dp)
            .fillMaxHeight()
            .background(DsColor.glass)
            .border(width = 0.dp, color = DsColor.glassBorder)
            .padding(top = 8.dp, bottom = bottomInset)
            .padding(horizontal = if (extended) 12.dp else 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (extended) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // The click lambda is remembered per onSelect and index, so it keeps its identity across
        // recompositions and AdaptiveNavItem can skip redrawing.
        destinations.forEachIndexed { index, destination ->
            val onClick = remember(onSelect, index) { { onSelect(index) } }
            // A selectedIndex outside the list's range highlights no item.
            AdaptiveNavItem(
                destination = destination,
                selected = index == selectedIndex,
                extended = extended,
                onClick = onClick
            )
        }
    }
}
