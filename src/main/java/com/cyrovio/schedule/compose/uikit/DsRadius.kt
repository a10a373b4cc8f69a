package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.unit.dp

object DsRadius {
    val Xs = 10.dp
    val Sm = 14.dp
    val Input = 16.dp
    val Card = 22.dp
    val Group = 24.dp
    val Lg = 28.dp
    val Dialog = 28.dp
    val Sheet = 24.dp
    /**
     * Larger than half of any practical height, so the ends are fully round.
     */
    val Pill = 999.dp
}
