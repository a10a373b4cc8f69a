/*
 * Two pane layouts with display labels; isSideBySide holds only for SideBySide.
 */
package com.cyrovio.schedule.core.domain.adaptive

enum class PaneArrangement(
    val label: String,
) {
    SideBySide(label = "左右并排"),
    Stacked(label = "上下分区"),
    ;

    val isSideBySide: Boolean get() = this == SideBySide
}
