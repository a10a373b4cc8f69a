/*
 * Holds the sheet's close glyph as one reused composable lambda that calls DsCloseGlyph.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.runtime.Composable

/**
 * @suppress
 */
internal object ComposableSingletonsDsSheet2 {
    val `closeGlyph` = @Composable {
        com.cyrovio.schedule.compose.uikit2.DsCloseGlyph()
    }

}
