/*
 * Models a school term whose code has the form "startYear-endYear-semester". The year, semester
 * and start year are derived from that code. parse pulls a term out of free text, and DESC orders
 * terms newest first.
 */
package com.cyrovio.schedule.core.data.academic

data class AcademicTerm(
    val code: String,
    val label: String = "",
    val startDate: String = "",
    val endDate: String = "",
) {
    /**
     * For "2024-2025-1", year is "2024-2025". A code without '-' is returned whole, and its
     * semester defaults to 1.
     */
    val year: String get() = code.substringBeforeLast('-', code)
    val semester: Int get() = code.substringAfterLast('-', "1").toIntOrNull() ?: 1
    /**
     * Here "2024-2025" gives 2024. Text that is not a number gives 0, which sorts last under DESC.
     */
    val yearStart: Int get() = year.substringBefore('-').toIntOrNull() ?: 0

    val display: String
        get() = label.ifBlank { "${year}学年 第${semester}学期" }

    companion object {
        fun parse(raw: String): AcademicTerm? {
            val input = raw.trim()
            if (input.isEmpty()) return null
            // Any non-digit text may sit between the years and the semester, which must be 1 or 2.
            // For example, "2024-2025学年第2学期" gives code "2024-2025-2".
            Regex("""(\d{4})-(\d{4})\D*?([12])""").find(input)?.let { match ->
                val code = "${match.groupValues[1]}-${match.groupValues[2]}-${match.groupValues[3]}"
                val label = "${match.groupValues[1]}-${match.groupValues[2]}学年 第${match.groupValues[3]}学期"
                return AcademicTerm(code, label)
            }
            // Only reached when the first pattern fails, such as for "2024-2025-3". The matched
            // text becomes the code.
            Regex("""(\d{4})-(\d{4})-(\d{1,2})""").find(input)?.let { match ->
                val code = match.value
                val label = "${match.groupValues[1]}-${match.groupValues[2]}学年 第${match.groupValues[3]}学期"
                return AcademicTerm(code, label)
            }
            return null
        }

        /**
         * Orders by start year descending, then semester descending, then the code string
         * descending, so 2024-2025-2 comes before 2024-2025-1.
         */
        val DESC: Comparator<AcademicTerm> = Comparator { a, b ->
            if (a.yearStart != b.yearStart) return@Comparator b.yearStart.compareTo(a.yearStart)
            if (a.semester != b.semester) return@Comparator b.semester.compareTo(a.semester)
            b.code.compareTo(a.code)
        }
    }
}
