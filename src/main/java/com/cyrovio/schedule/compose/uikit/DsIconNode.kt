/*
 * Groups an icon's path string with its circle, rect, line and polyline lists; each defaults to
 * empty.
 */
package com.cyrovio.schedule.compose.uikit

data class DsIconNode(
    val path: String = "",
    val circles: List<DsIconCircle> = emptyList(),
    val rects: List<DsIconRect> = emptyList(),
    val lines: List<DsIconLine> = emptyList(),
    val polylines: List<DsIconPolyline> = emptyList()
)
