/*
 * Turns pasted timetable text into imported course entries, with an optional semester start date,
 * total week count and time slots. parse tries its sources in order: an external share code, then
 * a JSON object found in the text, then three text parsers for key-value blocks, pipe-separated
 * rows and free sentences. The results of the three text parsers are joined and de-duplicated. The
 * share-code and JSON paths return as soon as they yield at least one course; otherwise control
 * falls through to the next source. The helpers for weekdays, sections, clock times and week lists
 * are shared by the text paths, and the object keeps no state between calls.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.model.TimeSlot
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

object AiTimetableParser {

    /**
     * Outcome of one parse. timeSlots is only filled from a share code, and semesterStart only
     * from JSON or from text. warnings carries messages for the user, for example when nothing was
     * recognised.
     */
    class Result(
        val courses: List<JwApi.ImportedCourse>,
        val semesterStart: String? = null,
        val totalWeeks: Int? = null,
        val timeSlots: List<TimeSlot>? = null,
        val warnings: List<String> = emptyList()
    )

    fun parse(text: String): Result {
        if (text.isBlank()) {
            return Result(emptyList(), warnings = listOf("请先粘贴课表文本"))
        }

        /**
         * A share code that decodes to zero courses is ignored, and the same text is then parsed
         * as ordinary input.
         */
        val scheduleFromCode = ShareCode.parseExternal(text)
        if (scheduleFromCode != null && scheduleFromCode.courses.isNotEmpty()) {
            return Result(
                courses = scheduleFromCode.courses.map {
                    JwApi.ImportedCourse(
                        it.name,
                        it.position,
                        it.day,
                        it.startSection,
                        it.endSection,
                        it.weeks,
                        it.teacher
                    )
                },
                semesterStart = null,
                totalWeeks = scheduleFromCode.totalWeeks,
                timeSlots = scheduleFromCode.timeSlots?.let { ShareCode.toTimeSlots(it) },
                warnings = scheduleFromCode.warnings
            )
        }

        /**
         * Normalising first means every later regex only has to handle '\n' line endings, an ASCII
         * colon and ASCII parentheses.
         */
        val normalized = normalizeInput(text)
        val jsonText = extractJsonText(normalized)
        if (jsonText != null) {
            // Malformed JSON is swallowed by runCatching, so the text parsers still get a chance
            // instead of the call failing.
            runCatching { JSONObject(jsonText) }.getOrNull()?.let { root ->
                val semesterStart = root.optString("semesterStart").trim().ifEmpty { null }
                // A missing, zero or negative totalWeeks becomes null.
                val totalWeeks = root.optInt("totalWeeks", 0).takeIf { it > 0 }
                val coursesArr = root.optJSONArray("courses")
                if (coursesArr != null) {
                    val courses = mutableListOf<JwApi.ImportedCourse>()
                    for (i in 0 until coursesArr.length()) {
                        val item = coursesArr.optJSONObject(i) ?: continue
                        val name = item.optString("name").trim()
                        if (!isValidCourseName(name)) continue
                        val day = item.optInt("day", 0)
                        val start = item.optInt("startSection", 0)
                        val end = item.optInt("endSection", 0)
                        // Entries with a day outside 1..7 or a section below 1 are dropped. Start
                        // and end may come in either order because min/max swap them below, so 5
                        // and 3 become sections 3..5.
                        if (day !in 1..7 || start < 1 || end < 1) continue
                        val position = item.optString("position").trim()
                        // opt keeps the raw JSON type, so weeks may be either an array of numbers
                        // or a string such as "1-16单".
                        val weeks = parseWeeks(item.opt("weeks"))
                        val teacher = item.optString("teacher").trim()
                        courses.add(
                            JwApi.ImportedCourse(
                                name = name,
                                position = position,
                                day = day,
                                startSection = min(start, end),
                                endSection = max(start, end),
                                weeks = weeks,
                                teacher = teacher
                            )
                        )
                    }
                    val uniqueCourses = uniqueCourses(courses)
                    // If every entry was rejected, the text parsers run on the same input.
                    if (uniqueCourses.isNotEmpty()) {
                        return Result(
                            courses = uniqueCourses,
                            semesterStart = semesterStart,
                            totalWeeks = totalWeeks
                        )
                    }
                }
            }
        }

        val semesterStart = parseSemesterStartFromText(normalized)
        val totalWeeks = parseTotalWeeksFromText(normalized)

        /**
         * The three parsers scan the same text independently, so one line can be picked up more
         * than once. uniqueCourses keeps the first copy, which favours key-value, then pipe, then
         * sentence results.
         */
        val parsedCourses = uniqueCourses(
            parseKeyValueBlocks(normalized) +
                parsePipeSeparatedLines(normalized) +
                parseNaturalLanguageLines(normalized)
        )

        return Result(
            courses = parsedCourses,
            semesterStart = semesterStart,
            totalWeeks = totalWeeks,
            warnings = if (parsedCourses.isEmpty()) listOf("未能从文本中识别出课程") else emptyList()
        )
    }

    private fun normalizeInput(text: String): String {
        // Both \r\n and a lone \r become \n, and full-width colon and parentheses become their
        // ASCII forms.
        return text
            .replace(Regex("\\r\\n?"), "\n")
            .replace(Regex("[：]"), ":")
            .replace("（", "(")
            .replace("）", ")")
            .trim()
    }

    private fun extractJsonText(text: String): String? {
        // A ```json fence wins. Otherwise any fence whose body starts with '{' is used. Otherwise
        // the span from the first '{' to the last '}' is taken, greedily across the whole text.
        val fencedJson = Regex("```json\\s*([\\s\\S]*?)```", RegexOption.IGNORE_CASE).find(text)
        if (fencedJson != null) {
            return fencedJson.groupValues[1].trim()
        }

        val fenced = Regex("```[a-zA-Z]*\\s*([\\s\\S]*?)```").find(text)
        if (fenced != null) {
            val content = fenced.groupValues[1]
            if (content.trim().startsWith("{")) {
                return content.trim()
            }
        }

        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start != -1 && end > start) {
            return text.substring(start, end + 1)
        }

        return null
    }

    private fun isValidCourseName(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        // Names made only of digits, whitespace and ASCII punctuation, such as "1-2" or "---", are
        // rejected so that stray section or separator text is not taken for a course.
        if (trimmed.matches(Regex("[\\d\\s\\p{Punct}]+"))) return false
        return true
    }

    private fun parseWeeks(value: Any?): List<Int> {
        when (value) {
            is JSONArray -> {
                // The set drops repeats. Non-numeric entries read as 0 and are skipped with other
                // non-positive values, and the result is sorted ascending.
                val weeks = mutableSetOf<Int>()
                for (i in 0 until value.length()) {
                    val week = value.optInt(i, 0)
                    if (week > 0) weeks.add(week)
                }
                return weeks.sorted()
            }
            is String -> {
                // The odd/even flags apply to every range and single number in the string, so
                // "1-8单" yields 1, 3, 5, 7.
                val oddOnly = value.contains("单")
                val evenOnly = value.contains("双")
                val normalized = value
                    .replace("单", "")
                    .replace("双", "")
                    .replace(Regex("\\s*([-~～至到])\\s*"), "$1")
                val weeks = mutableSetOf<Int>()
                normalized
                    .split(Regex("[,，、;；\\s]+"))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { part ->
                        val rangeMatch = Regex("(\\d{1,2})\\s*[-~～至到]\\s*(\\d{1,2})").find(part)
                        if (rangeMatch != null) {
                            val startWeek = rangeMatch.groupValues[1].toInt()
                            val endWeek = rangeMatch.groupValues[2].toInt()
                            for (week in min(startWeek, endWeek)..max(startWeek, endWeek)) {
                                if (oddOnly && week % 2 == 0) continue
                                if (evenOnly && week % 2 != 0) continue
                                weeks.add(week)
                            }
                            return@forEach
                        }
                        // A part with no range contributes its first one- or two-digit number, so
                        // "第3周" gives 3; a part with no digits adds nothing.
                        val single = Regex("(\\d{1,2})").find(part)?.groupValues?.get(1)?.toInt()
                        if (single != null) {
                            if (oddOnly && single % 2 == 0) return@forEach
                            if (evenOnly && single % 2 != 0) return@forEach
                            weeks.add(single)
                        }
                    }
                return weeks.sorted()
            }
            else -> return emptyList()
        }
    }

    private fun parseWeekday(value: String): Int? {
        val text = value.trim()
        val mapping = listOf(
            Regex("周一|星期一|礼拜一") to 1,
            Regex("周二|星期二|礼拜二") to 2,
            Regex("周三|星期三|礼拜三") to 3,
            Regex("周四|星期四|礼拜四") to 4,
            Regex("周五|星期五|礼拜五") to 5,
            Regex("周六|星期六|礼拜六") to 6,
            Regex("周日|星期日|星期天|礼拜日|礼拜天") to 7
        )
        // Named weekdays are checked from Monday to Sunday, and the first pattern in this list
        // that matches wins, whatever the order of the days in the text.
        mapping.forEach { (pattern, day) ->
            if (pattern.containsMatchIn(text)) return day
        }

        // Otherwise the whole value must be one digit 1..7 with an optional prefix, so "day 3"
        // gives 3 but "3-4" gives null.
        Regex("^(?:周|星期|day)?\\s*([1-7])$", RegexOption.IGNORE_CASE).find(text)?.let {
            return it.groupValues[1].toInt()
        }
        return null
    }

    private fun parseSectionText(value: String): Pair<Int, Int>? {
        val text = value.replace(Regex("\\s"), "")

        // The number must not follow a digit or colon, and must be followed by 节, 大节 or the end of
        // the text. This keeps clock times such as "8:00" from being read as sections, while
        // "3-4节" gives 3..4.
        val match = Regex("(?<![\\d:])(\\d{1,2})(?:[-~～至到](\\d{1,2}))?(?:大节|节|$)").find(text) ?: return null
        val start = match.groupValues[1].toIntOrNull() ?: return null
        val end = match.groupValues[2].ifEmpty { match.groupValues[1] }.toIntOrNull() ?: return null

        val first = min(start, end)
        val second = max(start, end)

        // 大节 counts double sections: "2-3大节" gives (2*2-1)..(3*2), that is 3..6. The check looks
        // at the whole text, not only the matched part.
        return if (text.contains("大节")) {
            (first * 2 - 1) to (second * 2)
        } else {
            first to second
        }
    }

    private fun parseTimeRangeToSections(text: String): Pair<Int, Int>? {
        val normalized = text.replace(Regex("\\s"), "")

        // Only the first HH:MM range is used, and both ends are converted to minutes since
        // midnight.
        val match = Regex("(\\d{1,2}):(\\d{2})[-~～至到](\\d{1,2}):(\\d{2})").find(normalized) ?: return null
        val start = match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
        val end = match.groupValues[3].toInt() * 60 + match.groupValues[4].toInt()

        // Section number with its start and end time in minutes since midnight
        val slots = listOf(
            Triple(1, 480, 525),
            Triple(2, 535, 580),
            Triple(3, 600, 645),
            Triple(4, 655, 700),
            Triple(5, 870, 915),
            Triple(6, 925, 970),
            Triple(7, 980, 1025),
            Triple(8, 1035, 1080),
            Triple(9, 1140, 1185),
            Triple(10, 1195, 1240),
            Triple(11, 1250, 1295)
        )

        // A start may fall up to 20 minutes before a slot begins, and an end up to 20 minutes
        // after a slot ends. lastOrNull picks the later slot where windows overlap. For
        // "08:00-09:35", start 480 fits only slot 1 and end 575 fits only slot 2 (535..600),
        // giving 1 to 2.
        val startSection = slots.lastOrNull { start >= it.second - 20 && start <= it.third }?.first
        val endSection = slots.lastOrNull { end >= it.second && end <= it.third + 20 }?.first

        return if (startSection != null) {
            // When no slot fits the end time, the course covers the start section alone.
            val endValue = endSection ?: startSection
            min(startSection, endValue) to max(startSection, endValue)
        } else if (start >= 1140) {
            9 to 11
        } else if (start >= 840) {
            5 to 8
        } else if (start >= 480) {
            1 to 4
        } else {
            null
        }
    }

    private fun parseSemesterStartFromText(text: String): String? {
        // The date is returned exactly as written, with one- or two-digit month and day, and is
        // not checked for validity.
        val patterns = listOf(
            Regex("(?:开学日期|学期开始|semesterStart)\\s*:\\s*(\\d{4}-\\d{1,2}-\\d{1,2})", RegexOption.IGNORE_CASE)
        )
        patterns.forEach { regex ->
            regex.find(text)?.let {
                return it.groupValues[1]
            }
        }
        return null
    }

    private fun parseTotalWeeksFromText(text: String): Int? {
        val patterns = listOf(
            Regex("(?:总周数|学期总周数|semesterTotalWeeks|totalWeeks)\\s*:\\s*(\\d{1,2})", RegexOption.IGNORE_CASE)
        )
        patterns.forEach { regex ->
            regex.find(text)?.let {
                val value = it.groupValues[1].toIntOrNull()
                // Only one or two digits are read, and zero is rejected.
                if (value != null && value > 0) return value
            }
        }
        return null
    }

    private fun buildCourseFromFields(fields: Map<String, String>): JwApi.ImportedCourse? {
        // Each field tries its key aliases in order, and the first key present in the block wins.
        val name = (fields["name"] ?: fields["courseName"] ?: fields["课程"] ?: fields["课程名"] ?: "")
            .trim()
        if (!isValidCourseName(name)) return null

        // The 时间 key feeds day, section and time alike, so a single "时间: 周一 3-4节" line supplies
        // day 1 and sections 3..4.
        val day = parseWeekday(fields["day"] ?: fields["星期"] ?: fields["周几"] ?: fields["时间"] ?: "") ?: return null
        val sectionText = fields["section"] ?: fields["sections"] ?: fields["节次"] ?: fields["时间"] ?: ""
        val timeText = fields["time"] ?: fields["时间"] ?: fields["上课时间"] ?: ""
        // Section text is tried before a clock range. A block with neither, or with no
        // recognisable weekday, produces no course.
        val sections = parseSectionText(sectionText) ?: parseTimeRangeToSections(timeText) ?: return null

        val position = (fields["position"] ?: fields["location"] ?: fields["地点"] ?: fields["教室"] ?: "").trim()
        val weeks = parseWeeks((fields["weeks"] ?: fields["周次"] ?: fields["上课周"] ?: ""))
        val teacher = (fields["teacher"] ?: fields["教师"] ?: fields["老师"] ?: "").trim()

        return JwApi.ImportedCourse(
            name = name,
            position = position,
            day = day,
            startSection = sections.first,
            endSection = sections.second,
            weeks = weeks,
            teacher = teacher
        )
    }

    private fun parseKeyValueBlocks(text: String): List<JwApi.ImportedCourse> {
        val courses = mutableListOf<JwApi.ImportedCourse>()
        // Blank lines separate courses. Within a block, fields may be split by newlines or
        // semicolons, and bullet or numbered-list markers are stripped.
        val blocks = text.split(Regex("\\n\\s*\\n"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        blocks.forEach { block ->
            val map = mutableMapOf<String, String>()
            block.split(*charArrayOf('\n', ';', '；'))
                .map { it.replace(Regex("^(?:[-*•]|\\d+[.、)])\\s*"), "").trim() }
                .filter { it.isNotEmpty() }
                .forEach { piece ->
                    val kv = Regex("^([^:=]+?)\\s*[:=]\\s*(.+)$").find(piece)
                    if (kv != null) {
                        map[kv.groupValues[1].trim()] = kv.groupValues[2].trim()
                    }
                }
            buildCourseFromFields(map)?.let { courses.add(it) }
        }

        return courses
    }

    private fun parsePipeSeparatedLines(text: String): List<JwApi.ImportedCourse> {
        val lines = text.split(*charArrayOf('\n'))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { it.contains('|') && !it.matches(Regex("^[|\\s:-]+$")) }

        val courses = mutableListOf<JwApi.ImportedCourse>()
        lines.forEach { line ->
            val parts = line.split(*charArrayOf('|')).map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size < 4) return@forEach

            val name = parts.getOrElse(0) { "" }
            val day = parseWeekday(parts.getOrElse(1) { "" }) ?: return@forEach
            val sectionText = parts.getOrElse(2) { "" }
            val weekText = parts.getOrElse(3) { "" }
            // Only section text is accepted here; a clock-time column makes the row be skipped.
            val sections = parseSectionText(sectionText) ?: return@forEach
            if (!isValidCourseName(name)) return@forEach

            courses.add(
                JwApi.ImportedCourse(
                    name = name.trim(),
                    position = parts.getOrElse(4) { "" }.trim(),
                    day = day,
                    startSection = sections.first,
                    endSection = sections.second,
                    weeks = parseWeeks(weekText),
                    teacher = parts.getOrElse(5) { "" }.trim()
                )
            )
        }
        return courses
    }

    private fun parseNaturalLanguageLines(text: String): List<JwApi.ImportedCourse> {
        val courses = mutableListOf<JwApi.ImportedCourse>()
        val weekdayPattern = Regex("(?:周一|周二|周三|周四|周五|周六|周日|星期一|星期二|星期三|星期四|星期五|星期六|星期日|星期天)")
        val lines = text.split(*charArrayOf('\n'))
            .map { it.replace(Regex("^(?:[-*•]|\\d+[.、)])\\s*"), "").trim() }
            .filter { it.isNotEmpty() }

        lines.forEach { line ->
            if (!weekdayPattern.containsMatchIn(line)) return@forEach
            val day = parseWeekday(line) ?: return@forEach

            val sections = parseSectionText(line) ?: parseTimeRangeToSections(line) ?: return@forEach
            // The name is the first run starting with a CJK or Latin letter right after 节 or a
            // clock minute. It may sit inside 《》 or 「」 and ends at whitespace, '@', a comma, a
            // pipe or a closing bracket. "周一 1-2节 高等数学 @A101 张老师" gives name 高等数学, position A101
            // and teacher 张老师.
            val nameMatch = Regex("(?:节|\\d:\\d{2})\\s*[《「]?([\\u4e00-\\u9fa5A-Za-z][^\\s@,，|》」]*)").find(line)
            val locationMatch = Regex("(?:@|地点:?|教室:?)\\s*([^\\s,，|]+)").find(line)
            val teacherMatch = Regex("([\\u4e00-\\u9fa5·]{1,6}(?:老师|教授))").find(line)
            // Week text must end in 周, optionally followed by 单 or 双. "1-16周(单)" is passed to
            // parseWeeks and yields 1, 3, …, 15.
            val weeksMatch = Regex("((?:第)?\\d{1,2}(?:\\s*[-~～至]\\s*\\d{1,2})?(?:\\s*[,，]\\s*\\d{1,2}(?:\\s*[-~～至]\\s*\\d{1,2})?)*\\s*周(?:\\s*\\(?[单双]\\)?)?)").find(line)

            val name = nameMatch?.groupValues?.get(1)?.trim().orEmpty()
            if (!isValidCourseName(name)) return@forEach

            val position = locationMatch?.groupValues?.get(1)?.trim().orEmpty()
            val weeksText = weeksMatch?.groupValues?.get(1).orEmpty()
            val teacher = teacherMatch?.groupValues?.get(1)?.trim().orEmpty()

            courses.add(
                JwApi.ImportedCourse(
                    name = name,
                    position = position,
                    day = day,
                    startSection = sections.first,
                    endSection = sections.second,
                    weeks = parseWeeks(weeksText),
                    teacher = teacher
                )
            )
        }

        return courses
    }

    /**
     * Two entries count as one only when name, day, both sections, position, teacher and week list
     * all match. seen.add returns false for a repeat, so the first copy is kept and the order is
     * preserved.
     */
    private fun uniqueCourses(courses: List<JwApi.ImportedCourse>): List<JwApi.ImportedCourse> {
        val seen = mutableSetOf<String>()
        return courses.filter { course ->
            val key = listOf(
                course.name,
                course.day,
                course.startSection,
                course.endSection,
                course.position,
                course.teacher,
                course.weeks.joinToString(",")
            ).joinToString("|")
            seen.add(key)
        }.toList()
    }
}
