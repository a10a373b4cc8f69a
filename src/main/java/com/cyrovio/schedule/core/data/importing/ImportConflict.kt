/*
 * Records two named entries that clash on one day over the listed weeks.
 */
package com.cyrovio.schedule.core.data.importing

data class ImportConflict(
    val first: String, val second: String, val day: Int, val weeks: List<Int>
)
