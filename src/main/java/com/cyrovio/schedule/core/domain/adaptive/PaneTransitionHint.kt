/*
 * Carries animation data for moving between two integer values; changed reports whether they
 * differ.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class PaneTransitionHint(
    val from: Int,
    val to: Int,
    val growing: Boolean,
    val durationMillis: Int,
    val fadeOnly: Boolean,
) {
    val changed: Boolean get() = from != to
}
