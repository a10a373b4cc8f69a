/*
 * Width or height choice, each with a short display label.
 */
package com.cyrovio.schedule.core.domain.adaptive

enum class PaneBasis(
    val label: String,
) {
    Width(label = "宽"),
    Height(label = "高"),
}
