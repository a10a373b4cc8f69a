/*
 * Turns pasted schedule text into a checked import draft. parse detects the input format, reads it
 * strictly and validates it with no placeholders allowed. If that yields errors, it reads the text
 * again leniently, passes the result through clean and validates it with placeholders allowed.
 * clean fills in a missing weekday, section range or week list with placeholder values and merges
 * courses through ShareCode.mergeCourses. Validation collects readable error strings instead of
 * throwing, and the outcome carries the errors from both passes.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.ShareCode

internal object ImportValidator {
    /**
     * Marks a weekday outside 1..7 while cleaning; a course with this value is flagged as missing
     * its day and is then given day 7.
     */
    private const val InvalidWeekday = 0

    private const val NO_COURSE_IN_TEXT =
        "没有从内容里识别出任何课程（如果粘贴的是提示词或说明文字，请改成课表表格 / JSON / 口令）"

    /**
     * Accepts only zero-padded 24-hour times: "08:05" and "23:59" match, while "8:05" and "24:00"
     * do not.
     */
    private val clockRegex = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$")

    /**
     * Checks run top to bottom and the first hit wins, so text containing BEGIN:VCALENDAR anywhere
     * is treated as ICS even if it also looks like JSON or a table; trimmed text starting with "["
     * counts as JSON.
     */
    fun detectFormat(text: String): ImportInputFormat = when {
        text.isBlank() -> ImportInputFormat.EMPTY
        ShareCodeProbe.isToken(text) -> ImportInputFormat.SDCT1_TOKEN
        text.contains("BEGIN:VCALENDAR", ignoreCase = true) -> ImportInputFormat.ICS
        ImportJson.looksLikeJsonObject(text) || text.trim().startsWith("[") ->
            ImportInputFormat.JSON
        ImportTable.looksLikeTable(text) -> ImportInputFormat.DELIMITED
        else -> ImportInputFormat.PLAIN_TEXT
    }

    /**
     * format defaults to the detected one, but a caller may pass another to force a reader.
     */
    fun parse(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        format: ImportInputFormat = detectFormat(text)
    ): ImportParseOutcome {
        // Empty input returns at once with the same message in both error lists, and no reader is
        // called.
        if (format == ImportInputFormat.EMPTY) {
            val error = "输入为空，未采用未完成的课程数据"
            return ImportParseOutcome(
                null, format, strictErrors = listOf(error), lenientErrors = listOf(error)
            )
        }

        // A reader exception is captured, and its message becomes the only strict error.
        val strictResult = runCatching { read(format, text, source, base, true) }
        val strictDraft = strictResult.getOrNull()
        val strictErrors = strictDraft?.let { validate(it, allowPlaceholders = false) } ?: listOf(
            strictResult.exceptionOrNull()?.message.orEmpty()
        )
        // A strict success is normalized and returned without going through clean, so
        // usedTolerance keeps its default.
        if (strictDraft != null && strictErrors.isEmpty()) {
            return ImportParseOutcome(
                strictDraft.normalized(), format, warnings = strictDraft.warnings
            )
        }

        // The second pass reads with strict = false and then runs clean, so placeholder courses
        // may appear and are accepted by validation.
        val repairResult = runCatching { read(format, text, source, base, false) }
        val repairDraft = repairResult.getOrNull()?.let { clean(it, base) }
        val repairErrors = repairDraft?.let { validate(it, allowPlaceholders = true) } ?: listOf(
            repairResult.exceptionOrNull()?.message.orEmpty()
        )
        // Warnings combine the reader's own warnings, one placeholder summary, and a line listing
        // the strict errors that forced the lenient pass.
        if (repairDraft != null && repairErrors.isEmpty()) {
            return ImportParseOutcome(
                repairDraft.normalized(), format, usedTolerance = true, strictErrors,
                warnings = repairDraft.warnings +
                    placeholderWarnings(repairDraft) +
                    if (strictErrors.isEmpty()) emptyList()
                    else listOf("本地严格校验未通过，已按容错规则清洗：${strictErrors.joinToString("；")}")
            )
        }
        // Both passes failed; an error list that is empty is replaced by the no-course message so
        // the caller always has something to show.
        return ImportParseOutcome(
            null, format, usedTolerance = true,
            strictErrors.ifEmpty { listOf(ImportValidator.NO_COURSE_IN_TEXT) },
            repairErrors.ifEmpty { listOf(ImportValidator.NO_COURSE_IN_TEXT) }
        )
    }

    /**
     * Stored drafts are checked in lenient mode, so placeholder courses kept from an earlier
     * import still pass.
     */
    fun validateStored(draft: ImportDraft): List<String> = validate(draft, allowPlaceholders = true)

    /**
     * The strict flag reaches every reader except the ICS one, which reads the same way in both
     * passes.
     */
    private fun read(
        format: ImportInputFormat,
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean
    ): ImportDraft = when (format) {
        ImportInputFormat.SDCT1_TOKEN -> ImportToken.parse(text, source, base, strict)
        ImportInputFormat.JSON -> ImportCodec.readExternal(text, source, base, strict)
        ImportInputFormat.ICS -> IcsImport.read(text, source, base)
        ImportInputFormat.DELIMITED, ImportInputFormat.PLAIN_TEXT ->
            ImportTable.toDraft(text, source, base, strict)
        // parse returns before reaching here for EMPTY, because it checks that format first.
        ImportInputFormat.EMPTY -> error("输入为空，未采用未完成的课程数据")
    }

    /**
     * Produces one summary warning with the placeholder count, or nothing when the count is 0.
     */
    private fun placeholderWarnings(draft: ImportDraft): List<String> {
        if (draft.placeholderCount == 0) return emptyList()
        return listOf(
            "有 ${draft.placeholderCount} 门课程缺少星期/节次/周次，已注入占位值，" +
                "请在预览里手动修改"
        )
    }

    /**
     * A totalWeeks outside 1..60 (for example 0 or 99) falls back to base.totalWeeks. For each
     * course, a missing day becomes 7, missing sections become 1..1 and empty weeks become [1],
     * and the course is flagged as a placeholder with a note. Parity is passed to normalizeWeeks
     * and then reset to ALL.
     */
    fun clean(draft: ImportDraft, base: ImportBaseConfig): ImportDraft {
        val totalWeeks = draft.totalWeeks.takeIf { it in 1..60 } ?: base.totalWeeks
        val cleaned = draft.courses.map { course ->
            val fallbackDay = course.day.takeIf { it in 1..7 } ?: InvalidWeekday
            val dayMissing = fallbackDay == InvalidWeekday
            // Weeks are normalized against the cleaned totalWeeks, not the raw draft value.
            val weeks = ImportWeeks.normalizeWeeks(course.weeks, totalWeeks, course.parity)
            // A range counts as missing if either end is below 1; otherwise a reversed range is
            // swapped, so start 5 and end 3 become 3..5.
            val sectionMissing = course.startSection < 1 || course.endSection < 1
            val weeksMissing = weeks.isEmpty()
            val placeholder = dayMissing || sectionMissing || weeksMissing
            val aiNote = "AI 占位课程：原始数据没有明确上课星期/节次/周次，请手动修改。"
            // The trimmed existing note and the placeholder note are joined with "；". distinct
            // keeps cleaning a second time from doubling the placeholder note, and an empty result
            // becomes null.
            val note = listOfNotNull(course.note?.trim()?.takeIf { it.isNotEmpty() }, aiNote.takeIf { placeholder })
                .distinct()
                .joinToString("；")
                .takeIf { it.isNotEmpty() }
            course.copy(
                day = if (dayMissing) 7 else fallbackDay,
                startSection = if (sectionMissing) 1 else minOf(course.startSection, course.endSection).coerceAtLeast(1),
                endSection = if (sectionMissing) 1 else maxOf(course.startSection, course.endSection).coerceAtLeast(1),
                weeks = if (weeksMissing) listOf(1) else weeks,
                parity = ImportWeekParity.ALL,
                note = note,
                placeholder = placeholder
            )
        }
        // Each merged course is matched back to the first cleaned course with the same name and
        // day. That course's other fields, such as the placeholder flag and custom times, are
        // kept. Without a match, a new ImportCourse is built with only these fields set.
        val merged = ShareCode.mergeCourses(cleaned.map { it.toParsedExternal() }).map { merged ->
            val matched = cleaned.firstOrNull { it.name == merged.name && it.day == merged.day }
            if (matched != null) {
                matched.copy(
                    name = merged.name,
                    teacher = merged.teacher,
                    position = merged.position,
                    day = merged.day,
                    startSection = merged.startSection,
                    endSection = merged.endSection,
                    weeks = merged.weeks,
                    note = merged.remark ?: matched.note
                )
            } else {
                ImportCourse(
                    name = merged.name,
                    teacher = merged.teacher,
                    position = merged.position,
                    day = merged.day,
                    startSection = merged.startSection,
                    endSection = merged.endSection,
                    weeks = merged.weeks,
                    note = merged.remark
                )
            }
        }
        return draft.copy(totalWeeks = totalWeeks, courses = merged)
    }

    /**
     * Every check runs and all messages are collected; an empty list means the draft is valid.
     */
    fun validate(draft: ImportDraft, allowPlaceholders: Boolean): List<String> {
        val errors = mutableListOf<String>()
        if (draft.schemaVersion != 1) errors += "schemaVersion 目前只支持 1"
        if (draft.totalWeeks !in 1..60) errors += "totalWeeks 必须在 1 到 60 之间"
        if (draft.periods.isEmpty()) {
            errors += "periods 不能为空（课表和本机都没有可用的作息时间，无法显示上课时间）"
        }
        errors += validatePeriods(draft.periods)

        if (draft.courses.isEmpty()) {
            errors += NO_COURSE_IN_TEXT
        }
        // Course numbers in messages are 1-based.
        draft.courses.forEachIndexed { index, course ->
            errors += validateCourse(index + 1, course, draft, allowPlaceholders)
        }
        return errors
    }

    private fun validatePeriods(periods: List<ImportPeriod>): List<String> {
        val errors = mutableListOf<String>()
        // The same section number listed twice with identical times passes, but 08:00-08:45 and
        // 08:10-08:55 for section 3 give an error.
        periods.groupBy { it.number }.forEach { (number, periodGroup) ->
            if (number < 1) {
                errors += "节次 number 必须大于 0（实际是 $number）"
            }
            val distinctTimes = periodGroup.map { it.startTime to it.endTime }.distinct()
            if (distinctTimes.size > 1) {
                errors += "第 $number 节存在多套作息；请只保留一套默认作息，" +
                    "把其他整体真实时间写进课程的自定义时间"
            }
        }
        // Times are compared in minutes, so an end equal to the start is rejected.
        periods.forEach { period ->
            val start = parseClock(period.startTime)
            val end = parseClock(period.endTime)
            if (start == null) errors += "第 ${period.number} 节 startTime 必须是 HH:mm"
            if (end == null) errors += "第 ${period.number} 节 endTime 必须是 HH:mm"
            if (start != null && end != null && end <= start) {
                errors += "第 ${period.number} 节结束时间必须晚于开始时间"
            }
        }
        return errors
    }

    private fun validateCourse(
        row: Int,
        course: ImportCourse,
        draft: ImportDraft,
        allowPlaceholders: Boolean
    ): List<String> {
        val errors = mutableListOf<String>()
        val prefix = "第 $row 门课程"
        val trimmedName = course.name.trim()
        if (trimmedName.isEmpty()) {
            errors += "$prefix name 不能为空（原始数据缺少课程名，请补全后重新导入）"
        } else if (Regex("^[-_=~—…\\s]+$").matches(trimmedName)) {
            // 只有分隔符/装饰字符、没有实际文字
            errors += "$prefix name 只有分隔符「${trimmedName.take(10)}」，不是有效课程名"
        }
        // Only day 7, the value clean injects, is excused, and only for a flagged placeholder in
        // lenient mode; a day of 0 is reported as missing.
        if (course.day !in 1..7 && !(allowPlaceholders && course.placeholder && course.day == 7)) {
            errors += "$prefix 星期必须在 1 到 7 之间（实际是 ${course.day.takeIf { it != 0 } ?: "缺失"}）"
        }
        // The range checks below run only when both ends are at least 1.
        if (course.startSection < 1 || course.endSection < 1) {
            if (!allowPlaceholders || !course.placeholder) {
                errors += "$prefix 节次不能为空（原始数据没有明确上课节次）"
            }
        } else {
            if (course.endSection < course.startSection) {
                errors += "$prefix 结束节次（第 ${course.endSection} 节）不能早于开始节次（第 ${course.startSection} 节）"
            }
            // 节次必须落在本机作息时间（periods）定义的范围内，否则本地没有对应的上课时间。
            val local = draft.periods.map { it.number }.toSet()
            // Both ends must be defined section numbers. With periods 1..10 and a course at 9..12,
            // the error lists 11 and 12 as out of range.
            if (local.isNotEmpty()) {
                val out = (course.startSection..course.endSection)
                    .filter { it !in local && it > local.size }
                if (course.startSection !in local || course.endSection !in local) {
                    errors += "$prefix 引用了不存在的节次（第 ${course.startSection}-" +
                        "${course.endSection} 节，本机作息只有 ${local.size} 节" +
                        (if (out.isNotEmpty()) "，越界：${out.joinToString("、")}" else "") +
                        "）"
                }
            }
            // This cap applies even when periods is empty and the check above is skipped.
            if (course.endSection > 30) {
                errors += "$prefix 节次超过上限 30"
            }
        }
        when {
            course.weeks.isEmpty() -> {
                if (!allowPlaceholders || !course.placeholder) {
                    errors += "$prefix weeks 不能为空（原始数据没有明确上课周次）"
                }
            }
            else -> {
                // Repeated weeks are listed once each in order, so [1,2,2,3,3] reports 2 and 3.
                val duplicatedWeeks = course.weeks.groupBy { it }
                    .filterValues { it.size > 1 }
                    .keys
                    .sorted()
                if (duplicatedWeeks.isNotEmpty()) {
                    errors += "$prefix 周次有重复（第 ${duplicatedWeeks.joinToString("、")} 周出现多次）"
                }
                // With totalWeeks 16, weeks [0,5,17,17] report 0 and 17.
                val outWeeks = course.weeks.filterNot { it in 1..draft.totalWeeks }.distinct().sorted()
                if (outWeeks.isNotEmpty()) {
                    errors += "$prefix 周次超出 totalWeeks（第 ${outWeeks.joinToString("、")} 周 > 共 ${draft.totalWeeks} 周）"
                }
            }
        }
        // Sources without allowsPerPeriodBellTimes may not carry per-section bell times or
        // original time snapshots.
        if (!draft.source.allowsPerPeriodBellTimes) {
            if (course.periodTimes != null) {
                errors += "$prefix 逐节铃声只能由教务导入或本地口令提供（AI 来源不允许携带铃声）"
            }
            if (course.originalPeriodTimes != null) {
                errors += "$prefix 原始时间快照只能由教务导入或本地口令提供（AI 来源不允许）"
            }
        }
        // 原始时间快照只应包含课程实际占用的节次。
        course.originalPeriodTimes?.let { snapshot ->
            val outside = ImportWeeks.parsePeriodTimes(snapshot)
                .map { it.first }
                .filterNot { it in course.startSection..course.endSection }
            // The first element of each parsed snapshot entry is compared with the course's
            // section range.
            if (outside.isNotEmpty()) {
                errors += "$prefix 原始时间快照包含其他节次（第 ${outside.joinToString("、")} 节）"
            }
        }
        // Once either custom time is set, both must parse, so a start time given alone fails
        // because the end is null.
        if (course.customStartTime != null || course.customEndTime != null) {
            val start = parseClock(course.customStartTime)
            val end = parseClock(course.customEndTime)
            if (start == null) errors += "$prefix 自定义开始时间必须是 HH:mm（实际是 ${course.customStartTime ?: ""}）"
            if (end == null) errors += "$prefix 自定义结束时间必须是 HH:mm（实际是 ${course.customEndTime ?: ""}）"
            if (start != null && end != null && end <= start) {
                errors += "$prefix 自定义结束时间必须晚于开始时间"
            }
        }
        return errors
    }

    /**
     * Returns minutes since midnight after trimming: " 09:30 " gives 570, while null or any
     * non-matching string gives null.
     */
    private fun parseClock(raw: String?): Int? {
        val value = raw?.trim()?.takeIf { clockRegex.matches(it) } ?: return null
        val parts = value.split(":")
        return parts[0].toInt() * 60 + parts[1].toInt()
    }
}
