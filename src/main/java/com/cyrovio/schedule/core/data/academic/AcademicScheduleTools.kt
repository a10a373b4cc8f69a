/*
 * Analyses a flat list of schedule entries. It builds a per-room occupancy grid and finds room or
 * teacher double-bookings through pairwise conflictsWith checks. It also sorts a single day and
 * totals the sections taught. Every function is stateless and reads only the list it is given.
 */
package com.cyrovio.schedule.core.data.academic

object AcademicScheduleTools {
    /**
     * Rooms keep the order in which they first appear. Each room gets its own grid sized by
     * totalSections, and entries with a blank room are skipped.
     */
    fun roomMatrix(entries: List<AcademicScheduleEntry>, totalSections: Int = 12): Map<String, OccupancyMatrix> {
        val map = linkedMapOf<String, OccupancyMatrix>()
        entries.forEach { entry ->
            if (entry.room.isBlank()) return@forEach
            val matrix = map.getOrPut(entry.room) { OccupancyMatrix(totalSections) }
            // An entry with no weeks is still placed once, as if it ran in week 1. The occupy call
            // receives no week, so every week writes to the same weekday and section cells.
            val weeks = entry.weeks.ifEmpty { listOf(1) }
            for (week in weeks) {
                for (section in entry.startSection..entry.endSection) {
                    matrix.occupy(entry.weekday, section, "${entry.courseName}@${entry.teacher}")
                }
            }
        }
        return map
    }

    /**
     * Each unordered pair is checked once, so a clash among three entries yields three messages.
     * The text uses the first entry's weekday and sections.
     */
    fun roomConflicts(entries: List<AcademicScheduleEntry>): List<String> {
        val conflicts = mutableListOf<String>()
        for (i in entries.indices) {
            for (j in i + 1 until entries.size) {
                val a = entries[i]
                val b = entries[j]
                if (a.room.isNotBlank() && a.room == b.room && a.conflictsWith(b)) {
                    conflicts += "${a.room} ${a.weekdayText} ${a.sectionText}：${a.courseName} 与 ${b.courseName} 冲突"
                }
            }
        }
        return conflicts
    }

    /**
     * Works the same as roomConflicts but matches on a non-blank teacher. Two entries in different
     * rooms still clash if they share a teacher.
     */
    fun teacherConflicts(entries: List<AcademicScheduleEntry>): List<String> {
        val conflicts = mutableListOf<String>()
        for (i in entries.indices) {
            for (j in i + 1 until entries.size) {
                val a = entries[i]
                val b = entries[j]
                if (a.teacher.isNotBlank() && a.teacher == b.teacher && a.conflictsWith(b)) {
                    conflicts += "${a.teacher} ${a.weekdayText} ${a.sectionText}：${a.courseName} 与 ${b.courseName} 冲突"
                }
            }
        }
        return conflicts
    }

    fun dayTimeline(entries: List<AcademicScheduleEntry>, weekday: Int): List<AcademicScheduleEntry> {
        // Entries that start in the same section are ordered by course name.
        return entries.filter { it.weekday == weekday }.sortedWith(compareBy({ it.startSection }, { it.courseName }))
    }

    fun weeklySections(entries: List<AcademicScheduleEntry>): Int {
        // A range like 3-4 counts as 2 sections. An inverted range counts as 0 rather than a
        // negative number.
        return entries.sumOf { (it.endSection - it.startSection + 1).coerceAtLeast(0) }
    }
}
