/*
 * Maps semantic roles to colors, and a role with no entry resolves to Color.Transparent.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.graphics.Color

data class DsSemanticPalette(
    val colors: Map<DsSemanticRole, Color>,
) {
    fun get(role: DsSemanticRole): Color = colors[role] ?: Color.Transparent
    fun has(role: DsSemanticRole): Boolean = role in colors
}
