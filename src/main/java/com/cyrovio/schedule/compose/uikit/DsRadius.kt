/*
 * Corner radius sizes in dp, one per component kind; lg and dialog match.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.ui.unit.dp

object DsRadius {
    val xs = 10.dp
    val sm = 14.dp
    val input = 16.dp
    val card = 22.dp
    val group = 24.dp
    val lg = 28.dp
    val dialog = 28.dp
    val sheet = 24.dp
    val pill = 999.dp
}
