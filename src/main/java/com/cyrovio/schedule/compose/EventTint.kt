/*
 * Immutable data class grouping three Compose colors named bg, border and text.
 */
package com.cyrovio.schedule.compose

import androidx.compose.ui.graphics.Color

internal data class EventTint(val bg: Color, val border: Color, val text: Color)
