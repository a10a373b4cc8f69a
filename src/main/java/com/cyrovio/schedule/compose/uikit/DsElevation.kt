package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared elevation and border constants. */
object DsElevation {
    val hairline = 1.dp
    val outline = 1.25.dp

    /**
     * This when is exhaustive, so a new DsShadowLevel must get a height here.
     */
    fun levelToElevation(level: DsShadowLevel): Dp = when (level) {
        DsShadowLevel.None -> 0.dp
        DsShadowLevel.Xs -> 1.dp
        DsShadowLevel.Sm -> 2.dp
        DsShadowLevel.Card -> 6.dp
        DsShadowLevel.Float -> 12.dp
        DsShadowLevel.Sheet -> 18.dp
    }

    @Composable
    fun glassBorderColor(strong: Boolean = false): Color = if (strong) DsColor.glassBorderStrong else DsColor.glassBorder

    @Composable
    fun surfaceBorderColor(): Color = DsColor.lineSoft

    @Composable
    fun lineColor(): Color = DsColor.lineStrong
}
