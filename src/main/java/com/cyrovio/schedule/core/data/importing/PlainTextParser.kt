/*
 * Builds courses from lines of free text, keeping one course open in current so later lines can
 * add time, place or teacher to it. appendLine drops noise lines, splits a line on "/" when every
 * part carries a time, and sends each piece to parseSingle, which strips labels, finds where the
 * time begins and splits out name, time and extras. A new name closes the open course;
 * finishCurrent finalizes it into accumulated unless it is nameless or toCourse rejects it.
 * finishBlock must run at each block end, or the last open course is lost.
 */
package com.cyrovio.schedule.core.data.importing

import kotlin.text.Regex

/**
 * 逐行把纯文本解析成课程草稿(不需要字段标签)。
 *
 * 一次追加一行，一个块结束时调用 [finishBlock]。
 * 草稿在 [courses] 中累积，由调用方在循环结束后收集。
 */
internal class PlainTextParser(
    private val totalWeeks: Int,
    private val strict: Boolean,
) {
    private var current: CourseBuilder? = null
    private val accumulated = mutableListOf<ImportCourse>()

    /**
     * Returns the live list, not a copy, so it grows as more lines are appended.
     */
    val courses: List<ImportCourse> get() = accumulated

    fun appendLine(raw: String) {
        val line = ImportText.cleanValue(raw)
        if (line.isEmpty()) return
        if (isIgnorable(line)) return
        val segments = splitTimedSegments(line)
        if (segments.size <= 1) {
            parseSingle(line)
        } else {
            // Closing first keeps these segments from merging into a course from earlier lines.
            finishCurrent()
            segments.forEach { parseSingle(it) }
        }
    }

    fun finishBlock() = finishCurrent()

    private fun finishCurrent() {
        val builder = current ?: return
        current = null
        if (builder.name.isBlank()) return
        val course = builder.toCourse(totalWeeks, strict) ?: return
        accumulated.add(ImportFieldParser.finalize(course, strict))
    }

    private fun parseSingle(line: String) {
        val labeled = extractLabels(line)
        val remainderRaw = ImportText.cleanValue(labeled.text)
        val remainder = remainderRaw
        // A line left empty by label removal still goes on when it had labels, so their values can
        // join the open course.
        if (remainder.isEmpty() && !labeled.hasAny) return

        val dayDigit = plainDayPattern.find(remainder)
        val sectionMatch = plainSectionPattern.find(remainder)
        val weekMatch = plainWeekPattern.find(remainder)

        // The earliest time match ends the name: in "高数 周一 1-2节" the day starts at index 3, so the
        // name is "高数 " and the tail "周一 1-2节".
        val timeStart = listOfNotNull(dayDigit?.range?.first, sectionMatch?.range?.first, weekMatch?.range?.first).minOrNull()
        var name = ""
        var extras = Extras("", "", null)
        if (timeStart == null) {
            val bare = classifyBare(remainder)
            name = bare.name
            extras = Extras(bare.position, bare.teacher, bare.note)
        } else {
            name = remainder.substring(0, timeStart)
            var tail = remainder.substring(timeStart)
            // Time matches are blanked so only room, teacher and leftovers reach parseExtras.
            for (p in plainTimePatterns) tail = p.replace(tail, " ")
            extras = parseExtras(tail)
        }

        // Labeled values win over ones found in the remainder; the matched day loses its spaces,
        // so "星期 三" becomes "星期三".
        val day = labeled.day
            ?: dayDigit?.value?.replace(Regex("\\s+"), "")
            ?: ""
        val sections = labeled.sections ?: sectionMatch?.value ?: ""
        // Odd/even markers are appended to the week text, so "1-16周" plus "单周" gives "1-16周 单周".
        val oddEven = Regex("(单周|双周|\\(\\s*[单双]\\s*\\))").find(remainder)?.value ?: ""
        val weeks = labeled.weeks ?: weekMatch?.value ?: ""
        val weekText = listOf(weeks, oddEven).filter { it.isNotBlank() }.joinToString(" ")
        val hasTime = day.isNotBlank() || sections.isNotBlank() || weekText.isNotBlank()

        val position = labeled.position?.takeIf { it.isNotBlank() } ?: extras.position
        val teacher = labeled.teacher?.takeIf { it.isNotBlank() } ?: extras.teacher
        val note = listOfNotNull(labeled.note, extras.note).joinToString("；").ifBlank { null }

        // 课程名可能含多门课：拆开后只保留像课程名的段，各建一门课，共用同一组时间/地点/教师。
        val names = splitNames(name).filter { ImportFieldParser.looksLikeCourseName(it) }
        if (names.isEmpty()) {
            // 无课程名的行：既无进行中的课、又没有时间/地点/教师/备注时丢弃；
            // 否则并入进行中的课(没有就先建一门暂无课程名的课)。
            if (current == null && !hasTime && position.isBlank() && teacher.isBlank() && note == null) {
                return
            }
            // The return inside also exits parseSingle, so the code below runs only when names
            // exist.
            current = (current ?: CourseBuilder().also { current = it }).also {
                it.mergeTime(day, sections, weekText); it.mergeExtras(position, teacher, note); return
            }
        }
        val merged = current
        // Otherwise the open course is still nameless and takes the first name below.
        if (merged == null || merged.name.isNotBlank()) {
            // 只有一个课程名且与尚无时间的进行中课同名时，把这行的时间并进去。
            if (merged != null && sameCourse(merged, names, hasTime)) {
                merged.mergeTime(day, sections, weekText)
                merged.mergeExtras(position, teacher, note)
                return
            }
            finishCurrent()
            // All names but the last are finished at once; the last stays open for following
            // lines.
            names.dropLast(1).forEach { addCourse(it, day, sections, weekText, position, teacher, note) }
            val fresh = CourseBuilder(names.last())
            fresh.mergeTime(day, sections, weekText)
            fresh.mergeExtras(position, teacher, note)
            current = fresh
            return
        }
        // 进行中的课还没有课程名：用第一个课程名补上，其余各建一门课。
        merged.name = names.first()
        merged.mergeTime(day, sections, weekText)
        merged.mergeExtras(position, teacher, note)
        names.drop(1).forEach { addCourse(it, day, sections, weekText, position, teacher, note) }
    }

    private fun sameCourse(merged: CourseBuilder, names: List<String>, hasTime: Boolean): Boolean =
        hasTime && !merged.hasTime() && names.size == 1 &&
            merged.name == names.first()

    private fun addCourse(
        name: String,
        day: String,
        sections: String,
        weekText: String,
        position: String,
        teacher: String,
        note: String?,
    ) {
        val builder = CourseBuilder(name)
        builder.mergeTime(day, sections, weekText)
        builder.mergeExtras(position, teacher, note)
        val course = builder.toCourse(totalWeeks, strict) ?: return
        accumulated.add(ImportFieldParser.finalize(course, strict))
    }
}
