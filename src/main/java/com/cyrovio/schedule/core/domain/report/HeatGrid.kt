/*
 * Bundles row and column keys, cells and maxima; the cell lookup scans every cell in order.
 */
package com.cyrovio.schedule.core.domain.report

data class HeatGrid(
    val rows: List<Int>,
    val columns: List<Int>,
    val cells: List<HeatCell>,
    val maxMinutes: Int,
    val maxLevel: Int,
) {
    fun cell(weekday: Int, section: Int): HeatCell? {
        // The first matching cell wins and null means no match.
        return cells.firstOrNull { it.weekday == weekday && it.section == section }
    }
}
