package com.cyrovio.schedule.core.data.importing

/** Reads the day of a cell, falling back to 0. */
internal object InvalidImportReader {
    fun strictDay(cell: Map<String, Any?>): Int =
        cell.intOf("day") ?: cell.intOf("weekday") ?: 0

    fun lenientDay(): Int = 0
}
