/*
 * Records which holders occupy each weekday-and-section cell, keeping a key only while its cell
 * has a holder. occupy adds holders after range checks and release removes them, so the counting,
 * free-section and rate queries can treat key presence alone as occupied.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 占用矩阵，按星期 × 节次记录占用者。
 */
class OccupancyMatrix(
    private val totalSections: Int = 12,
) {
    // key: weekday to section -> list of occupants
    private val cells = mutableMapOf<Pair<Int, Int>, MutableList<String>>()

    fun occupy(weekday: Int, section: Int, holder: String): Boolean {
        if (!AcademicWeekday.valid(weekday)) return false
        // Sections run from 1 to totalSections inclusive, and out-of-range input is rejected
        // without changing state.
        if (section < 1 || section > totalSections) return false
        val key = weekday to section
        // A holder is stored once per cell, so a repeated occupy still returns true but adds
        // nothing.
        cells.getOrPut(key) { mutableListOf() }.let { list ->
            if (holder !in list) list += holder
        }
        return true
    }

    fun release(weekday: Int, section: Int, holder: String): Boolean {
        val key = weekday to section
        val list = cells[key] ?: return false
        val removed = list.remove(holder)
        // Dropping the emptied list keeps isOccupied and occupiedCount correct, since both look at
        // keys only.
        if (list.isEmpty()) cells.remove(key)
        return removed
    }

    fun holders(weekday: Int, section: Int): List<String> {
        return cells[weekday to section] ?: emptyList()
    }

    fun isOccupied(weekday: Int, section: Int): Boolean {
        return cells.containsKey(weekday to section)
    }

    fun occupiedCount(weekday: Int): Int {
        return cells.keys.count { it.first == weekday }
    }

    fun freeSections(weekday: Int): List<Int> {
        return (1..totalSections).filter { !isOccupied(weekday, it) }
    }

    fun occupancyRate(weekday: Int): Double {
        val total = totalSections
        if (total <= 0) return 0.0
        // Example: 3 occupied sections out of 12 give 0.25, which then passes through
        // TranscriptNumbers.trimNum.
        return TranscriptNumbers.trimNum(occupiedCount(weekday).toDouble() / total.toDouble()).toDouble()
    }

    fun all(): List<Pair<Int, Int>> = cells.keys.toList()

    fun clear() { cells.clear() }
}
