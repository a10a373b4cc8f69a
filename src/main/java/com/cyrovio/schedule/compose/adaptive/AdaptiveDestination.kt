/*
 * Plain value pairing a destination id with its display label and glyph.
 */
package com.cyrovio.schedule.compose.adaptive

data class AdaptiveDestination(val id: String, val label: String, val glyph: String)
