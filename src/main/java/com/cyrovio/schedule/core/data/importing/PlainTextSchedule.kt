/*
 * Turns a pasted plain-text timetable into an import draft. The text is normalized, split into
 * blocks at blank lines, and each line is fed to a PlainTextParser; the courses it collects are
 * handed to ImportFieldParser.draft. The internal helpers below each work on a single line or
 * token. extractLabels pulls out "label: value" fields, and splitTimedSegments splits slash-joined
 * time groups. classifyBare and parseExtras sort unlabeled tokens into name, room, teacher and
 * notes, while isIgnorable screens out header and instruction lines.
 */
package com.cyrovio.schedule.core.data.importing

import kotlin.text.Regex

/** 把纯文本课表解析成草稿；空行分隔的每一块单独处理。 */
object PlainTextSchedule {

    /**
     * Throws IllegalStateException both when the normalized text is blank and when the parser ends
     * with no courses. Each block's lines are appended in order, and finishBlock is called exactly
     * once per block.
     */
    fun parse(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean,
    ): ImportDraft {
        val normalized = ImportText.prepare(text)
        if (normalized.isBlank()) {
            throw IllegalStateException("纯文本内容为空，未采用未完成的课程数据")
        }

        val parser = PlainTextParser(base.totalWeeks, strict)
        // A line holding only whitespace still counts as a separator, so "A\n  \nB" yields two
        // blocks.
        for (block in normalized.split(Regex("\\n\\s*\\n"))) {
            for (line in block.lines()) parser.appendLine(line)
            parser.finishBlock()
        }

        if (parser.courses.isEmpty()) {
            throw IllegalStateException(
                "没有从纯文本里识别出任何课程（每门课至少要有课程名，时间/地点/教师可以另起一行），未采用未完成的课程数据",
            )
        }
        return ImportFieldParser.draft(parser.courses, source, base)
    }
}

/**
 * The lookbehind stops a 周 that directly follows a digit from starting a day. In "1-16周3-4节", "周3"
 * is therefore not read as a weekday.
 */
internal val plainDayPattern = Regex("""(?:(?<!\d)周|星期|礼拜)\s*[一二三四五六日天1-7]""")
/**
 * Accepts lists of ranges with several dash forms, for example "第1-2,5节" or "3至4大节".
 */
internal val plainSectionPattern = Regex("""第?\s*\d{1,2}(?:\s*[-~～—–至到]\s*\d{1,2})?(?:\s*[,，、]\s*\d{1,2}(?:\s*[-~～—–至到]\s*\d{1,2})?)*\s*(?:大节|节)""")
/**
 * Same list shape as sections, ending in 周 with an optional parity mark, for example "1-16周(单)".
 */
internal val plainWeekPattern = Regex("""第?\s*\d{1,2}(?:\s*[-~～—–至到]\s*\d{1,2})?(?:\s*[,，、]\s*\d{1,2}(?:\s*[-~～—–至到]\s*\d{1,2})?)*\s*周(?:\s*\(\s*[单双]\s*\))?""")

internal val plainTimePatterns = listOf(plainDayPattern, plainSectionPattern, plainWeekPattern)

/**
 * The value is matched lazily up to the next known label followed by a colon, or to the end of the
 * line. Only the ASCII colon is recognized.
 */
private val labelPattern =
    Regex("""(时间|上课时间|节次|星期|周次|地点|教室|上课地点|教师|老师|任课教师|备注|说明)\s*:\s*(.*?)(?=\s*(?:时间|上课时间|节次|星期|周次|地点|教室|上课地点|教师|老师|任课教师|备注|说明)\s*:|$)""")

internal fun extractLabels(line: String): LabeledFields {
    val result = LabeledFields()
    var hasLabel = false

    labelPattern.findAll(line).forEach { match ->
        hasLabel = true
        val label = match.groupValues[1]
        val value = match.groupValues[2].trim()
        // The first value found for a field wins. A 时间 value is split into day, section and week
        // tokens, and an empty token leaves the field null.
        when (label) {
            "时间", "上课时间" -> {
                if (result.day == null) result.day = ImportFieldParser.dayToken(value).ifEmpty { null }
                if (result.sections == null) result.sections = ImportFieldParser.sectionToken(value).ifEmpty { null }
                if (result.weeks == null) result.weeks = ImportFieldParser.weekToken(value).ifEmpty { null }
            }

            "星期" -> if (result.day == null) result.day = value.ifEmpty { null }
            "节次" -> if (result.sections == null) result.sections = value.ifEmpty { null }
            "周次" -> if (result.weeks == null) result.weeks = value.ifEmpty { null }
            "地点", "教室", "上课地点" -> if (result.position == null) result.position = value.ifEmpty { null }
            "教师", "老师", "任课教师" -> if (result.teacher == null) result.teacher = value.ifEmpty { null }
            "备注", "说明" -> if (result.note == null) result.note = value.ifEmpty { null }
        }
    }

    // Each labeled value runs to the next label or to the end of the line, so only the text before
    // the first label survives. For example, "高数 教师:王" leaves "高数 " plus a space.
    result.text = if (hasLabel) labelPattern.replace(line, " ") else line
    return result
}

/**
 * For example, "周一 1-2节 / 周三 3-4节" splits into two segments. "高数 / 线代" has no time pattern, so the
 * whole line is returned instead.
 */
internal fun splitTimedSegments(line: String): List<String> {
    val segments = line
        .split(Regex("""\s*/\s*"""))
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    if (segments.size < 2) return listOf(line)
    return if (segments.all { segment -> plainTimePatterns.any { it.containsMatchIn(segment) } }) {
        segments
    } else {
        listOf(line)
    }
}

internal fun splitNames(raw: String): List<String> {
    val value = ImportText.cleanValue(raw)
    if (value.isEmpty()) return emptyList()
    val parts = value
        .split(Regex("""\s*/\s*"""))
        .map { ImportFieldParser.cleanName(it) }
        .filter { it.isNotEmpty() }

    // Slash-separated names are kept apart only when every cleaned part has at least two
    // characters. Otherwise the whole value is cleaned as a single name.
    return if (parts.size > 1 && parts.all { it.length >= 2 }) {
        parts
    } else {
        listOf(ImportFieldParser.cleanName(value)).filter { it.isNotEmpty() }
    }
}

/**
 * For example, "高等数学 A101 王老师 双语" gives the name "高等数学", room "A101", teacher "王老师" and the note
 * "双语".
 */
internal fun classifyBare(text: String): BareLine {
    val parts = text
        .split(Regex("""[\s,，、;；]+"""))
        .filter { it.isNotBlank() }

    // Tokens count as the course name until the first room or teacher token appears.
    var nameEnded = false
    var room = ""
    var teacher = ""
    val nameTokens = mutableListOf<String>()
    val noteTokens = mutableListOf<String>()

    for (part in parts) {
        val token = cleanToken(part)
        if (token.isEmpty()) continue
        when {
            !nameEnded && isRoomToken(token) && room.isEmpty() -> {
                room = token
                nameEnded = true
            }

            !nameEnded && isTeacherToken(token) && teacher.isEmpty() -> {
                teacher = token
                nameEnded = true
            }

            // Name tokens keep their raw form, while room, teacher and note tokens are stored
            // after cleanToken.
            !nameEnded -> nameTokens += part

            // Once the name has ended, only the first room and the first teacher are kept, and any
            // repeats fall through to the notes.
            isRoomToken(token) && room.isEmpty() -> room = token
            isTeacherToken(token) && teacher.isEmpty() -> teacher = token
            else -> noteTokens += token
        }
    }

    return BareLine(
        ImportFieldParser.cleanName(nameTokens.joinToString(" ")),
        room,
        teacher,
        noteTokens.joinToString(" ").ifBlank { null }
    )
}

internal fun parseExtras(text: String): Extras {
    if (text.isBlank()) return Extras("", "", null)
    var room = ""
    var teacher = ""
    val notes = mutableListOf<String>()

    for (part in text.split(Regex("""[\s,，、;；]+"""))) {
        val token = cleanToken(part)
        // Whole-token time phrases are dropped. For example, "1-2节 A101 王老师" yields room "A101",
        // teacher "王老师" and no note.
        if (token.isEmpty() || isTimeNoise(token)) continue
        when {
            room.isEmpty() && isRoomToken(token) -> room = token
            teacher.isEmpty() && isTeacherToken(token) -> teacher = token
            else -> notes += token
        }
    }
    return Extras(room, teacher, notes.joinToString(" ").ifBlank { null })
}

/**
 * Trims only the ends, so inner punctuation such as the dash in "B-203" stays.
 */
private fun cleanToken(raw: String): String = raw.trim().trim {
    it == '(' || it == ')' || it == '[' || it == ']' ||
        it == '{' || it == '}' || it == ',' || it == '.' ||
        it == ';' || it == ':' || it == '，' || it == '。' ||
        it == '、' || it == '；' || it == '：' || it == '"' ||
        it == '“' || it == '”' || it == '（' || it == '）' ||
        it == '【' || it == '】'
}

private fun isRoomToken(raw: String): Boolean {
    val token = cleanToken(raw)
    if (token.isEmpty()) return false
    if (Regex("""^[A-Za-z]{1,4}[- ]?\d{1,4}[A-Za-z]?$""").matches(token)) return true
    // Checked after the code pattern, so "A101" passes while range-like "A1-203" and "1-16" are
    // rejected.
    if (Regex("""^[A-Za-z]?\d{1,3}[-~]\d{1,4}$""").matches(token)) return false
    if (Regex("""^\d{1,4}$""").matches(token)) return false

    val hasDigit = token.any { it.isDigit() }
    val hasPlace = token.any { it in "楼室馆厅场区栋座层" }
    val endsWithRoom = token.endsWith("号")
    // "3号楼" and "图书馆" qualify, but a lone "楼" does not, since it has no digit and is one character
    // long.
    return (hasPlace || endsWithRoom) && (hasDigit || token.length >= 2)
}

private fun isTeacherToken(raw: String): Boolean {
    val token = cleanToken(raw)
    if (token.isEmpty()) return false
    // Accepts up to six letters or CJK characters followed by a title, as in "张教授". Otherwise a
    // token counts only when it begins with 教师 or 老师.
    if (Regex("""^[\u4e00-\u9fa5A-Za-z]{1,6}(老师|教授|讲师|助教)$""").matches(token)) return true
    return token.startsWith("教师") || token.startsWith("老师")
}

private fun isTimeNoise(token: String): Boolean {
    val noise = setOf(
        "第", "周", "节", "大节", "单周", "双周", "单", "双", "odd", "even", "(", ")", "-", "~"
    )
    if (token in noise) return true
    // Uses matches, so the whole token must be a time phrase; "1-2节A101" is not noise.
    return plainTimePatterns.any { it.matches(token) }
}

internal fun isIgnorable(line: String): Boolean {
    if (line.length > 80) return true
    if (Regex("""^[-=_*~—…\s]+$""").matches(line)) return true
    // Skips a header beginning with two four-digit numbers joined by a dash and later containing
    // 学期 or 课表.
    if (Regex("""^\d{4}\s*[-—]\s*\d{4}.*(学期|课表)""").containsMatchIn(line)) return true
    if (line.startsWith("请")) return true
    if (line.startsWith("帮我")) return true
    if (line.startsWith("以下是")) return true
    if (line.startsWith("如下")) return true
    if (line.startsWith("注意")) return true
    if (line.startsWith("课表")) return true
    if (line.startsWith("作息")) return true
    if (line.startsWith("本课表")) return true
    // A 备注 or 说明 line is kept only when it contains an ASCII colon, which leaves it for
    // extractLabels.
    return (line.startsWith("备注") || line.startsWith("说明")) && ':' !in line
}
