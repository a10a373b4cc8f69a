/*
 * Turns schedule, assignment, exam and briefing requests into spoken scripts. Each public builder
 * normalizes its options, then drops and sorts its inputs. It appends sections in a fixed order:
 * opening, the items or an empty notice, a summary, then a closing. Every section is built by
 * section(), which splits each Line into segments through SpeechSegmenter and sets a pause after
 * the section. Section indexes come from the list size at the moment of appending, so IDs are
 * fixed before the last step keeps only sections whose isSpeakable is true.
 */
package com.cyrovio.schedule.core.domain.voice

object SpeechScriptFactory {
    fun schedule(request: ScheduleSpeechRequest): SpeechScript {
        // Only the normalized options are read below and stored in the returned script;
        // request.options is not used again.
        val options = request.options.normalized()
        // Courses with blank names are dropped, and the rest are ordered by start section, then
        // end section, then name. For example, two courses both starting at section 3 and ending
        // at 5 and at 4 come out with the one ending at 4 first.
        val courses = request.courses
            .filter { it.name.isNotBlank() }
            .sortedWith(compareBy<CourseSpeechInput> { it.startSection }.thenBy { it.endSection }.thenBy { it.name })
        val sections = mutableListOf<SpeechSection>()
        val scriptId = request.scriptId

        // Each section receives sections.size as its index before it is appended, so the opening,
        // when present, is index 0.
        if (options.includeOpening) {
            val opening = buildString {
                append("现在为你朗读")
                append(request.dateLabel)
                append("，")
                append(request.weekdayLabel)
                append("的课程安排")
                if (options.address.isNotBlank()) append("，").append(options.address)
                // The count here is taken after blank-named courses are filtered out, so it
                // matches the number of course sections that follow.
                if (courses.isEmpty()) {
                    append("。")
                } else {
                    append("，一共")
                    append(courses.size)
                    append("门课。")
                }
                // A null week number leaves out the week sentence entirely.
                request.weekNumber?.let { append("这是第").append(it).append("周。") }
            }
            sections += section(scriptId, sections.size, "开场", SpeechSectionKind.Opening, listOf(Line(opening, SpeechSegmentKind.Fact)), options)
        }

        if (courses.isEmpty()) {
            val empty = if (options.style == SpeechStyle.Concise) "这一天没有课程安排。" else "这一天没有课程安排，可以安排自习、作业或者休息。"
            sections += section(scriptId, sections.size, "空课表", SpeechSectionKind.Summary, listOf(Line(empty, SpeechSegmentKind.Count)), options)
        } else {
            // sectionIndexHint is the course's 1-based position among courses, while index is its
            // position among all sections. With an opening, the first course has index 1 and hint
            // 1. Without one, it has index 0 and hint 1, so its segment IDs do not change.
            courses.forEachIndexed { index, course ->
                val lines = mutableListOf<Line>()
                lines += Line("${course.sectionLabel}，${course.name}。", SpeechSegmentKind.Heading, emphasis = true)
                if (options.includeTimes) {
                    lines += Line("时间，${course.timeLabel}。", SpeechSegmentKind.Time)
                }
                if (options.includeLocations && course.location.isNotBlank()) {
                    lines += Line("地点，${course.location}。", SpeechSegmentKind.Location)
                }
                if (options.includeTeachers && course.teacher.isNotBlank()) {
                    lines += Line("任课老师，${course.teacher}。", SpeechSegmentKind.Teacher)
                }
                if (options.includeWeeks && course.weeks.isNotEmpty()) {
                    lines += Line("上课周次，${WeekRanges.format(course.weeks)}。", SpeechSegmentKind.Detail)
                }
                if (options.includeNotes && !course.note.isNullOrBlank()) {
                    lines += Line("备注，${course.note}。", SpeechSegmentKind.Detail)
                }
                // The conflict warning does not depend on any include option.
                if (course.hasConflict) {
                    lines += Line("注意，这门课与同一时段的其他课程冲突，请先确认。", SpeechSegmentKind.Warning)
                }
                sections += section(scriptId, sections.size, course.name, SpeechSectionKind.Course, lines, options, sourceId = course.id, sectionIndexHint = index + 1)
            }
            // first and last are the two ends of the start-section ordering above. The second
            // sentence is added only when there is more than one course, so a single course is not
            // named twice.
            if (options.includeCounts) {
                val first = courses.first()
                val last = courses.last()
                val summary = buildString {
                    append("一共有")
                    append(courses.size)
                    append("门课。")
                    append("最早的一门是")
                    append(first.name)
                    append("，")
                    append(first.timeLabel)
                    append("。")
                    if (courses.size > 1) {
                        append("最晚结束的是")
                        append(last.name)
                        append("，")
                        append(last.timeLabel)
                        append("。")
                    }
                }
                sections += section(scriptId, sections.size, "小结", SpeechSectionKind.Summary, listOf(Line(summary, SpeechSegmentKind.Count)), options)
            }
        }

        if (options.includeClosing) {
            val closing = closingLine(options.style, courses.isEmpty())
            sections += section(scriptId, sections.size, "结束", SpeechSectionKind.Closing, listOf(Line(closing, SpeechSegmentKind.Closing)), options)
        }

        // Sections are filtered after their IDs are built, so a dropped section can leave a gap in
        // the index numbers.
        return SpeechScript(
            id = scriptId,
            kind = SpeechScriptKind.Schedule,
            title = "${request.dateLabel} ${request.weekdayLabel}课表",
            sections = sections.filter { it.isSpeakable },
            options = options,
        )
    }

    fun assignments(request: AssignmentSpeechRequest): SpeechScript {
        val options = request.options.normalized()
        // Overdue items come first, then higher priority, then dueLabel compared as plain strings
        // rather than as times.
        val assignments = request.assignments
            .filter { it.title.isNotBlank() }
            .sortedWith(compareByDescending<AssignmentSpeechInput> { it.overdue }.thenByDescending { it.priority }.thenBy { it.dueLabel })
        val sections = mutableListOf<SpeechSection>()
        val scriptId = request.scriptId
        if (options.includeOpening) {
            val overdue = assignments.count { it.overdue }
            val opening = buildString {
                append("现在朗读作业，")
                append(request.dateLabel)
                append("，共")
                append(assignments.size)
                append("项")
                if (overdue > 0) {
                    append("，其中")
                    append(overdue)
                    append(" 项已经逾期")
                }
                append("。")
            }
            sections += section(scriptId, sections.size, "作业概览", SpeechSectionKind.Opening, listOf(Line(opening, SpeechSegmentKind.Count)), options)
        }

        if (assignments.isEmpty()) {
            sections += section(scriptId, sections.size, "没有作业", SpeechSectionKind.Summary, listOf(Line("目前没有待办作业。", SpeechSegmentKind.Count)), options)
        } else {
            assignments.forEach { assignment ->
                val lines = mutableListOf<Line>()
                lines += Line("${assignment.title}。", SpeechSegmentKind.Heading, emphasis = true)
                if (assignment.courseName.isNotBlank()) lines += Line("课程，${assignment.courseName}。", SpeechSegmentKind.Detail)
                if (assignment.dueLabel.isNotBlank()) {
                    // Overdue takes precedence over dueSoon; an item with both flags gets the
                    // overdue prefix. Overdue items are also marked as Warning instead of Time.
                    val prefix = when {
                        assignment.overdue -> "已经逾期，截止时间"
                        assignment.dueSoon -> "即将截止，截止时间"
                        else -> "截止时间"
                    }
                    lines += Line("$prefix，${assignment.dueLabel}。", if (assignment.overdue) SpeechSegmentKind.Warning else SpeechSegmentKind.Time)
                }
                if (assignment.status.isNotBlank()) lines += Line("当前状态，${assignment.status}。", SpeechSegmentKind.Detail)
                // The high-priority advice is skipped for overdue items, since those are already
                // flagged above.
                if (assignment.priority >= 2 && !assignment.overdue) lines += Line("这项作业优先级较高，建议先做。", SpeechSegmentKind.Warning)
                if (options.includeNotes && !assignment.note.isNullOrBlank()) lines += Line("备注，${assignment.note}。", SpeechSegmentKind.Detail)
                // No hint is passed here, so segment IDs use this section's own index + 1.
                sections += section(scriptId, sections.size, assignment.title, SpeechSectionKind.Assignment, lines, options, sourceId = assignment.id)
            }
        }

        // The summary sits outside the empty check and has its own empty wording. Open items are
        // counted with isOpen, while the opening counted every item. For example, 3 items with 1
        // overdue and 2 open read "还剩2 项未完成，其中1 项已经逾期…".
        if (options.includeCounts) {
            val overdue = assignments.count { it.overdue }
            val open = assignments.count { it.isOpen }
            val summary = when {
                assignments.isEmpty() -> "作业列表是空的。"
                overdue > 0 -> "还剩${open} 项未完成，其中${overdue} 项已经逾期，优先处理逾期的。"
                else -> "还剩${open} 项未完成，时间安排得过来。"
            }
            sections += section(scriptId, sections.size, "作业小结", SpeechSectionKind.Summary, listOf(Line(summary, SpeechSegmentKind.Count)), options)
        }

        if (options.includeClosing) {
            sections += section(scriptId, sections.size, "结束", SpeechSectionKind.Closing, listOf(Line(if (assignments.any { it.overdue }) "先处理逾期的作业，其余按截止时间排序。" else "作业播报完毕。", SpeechSegmentKind.Closing)), options)
        }

        return SpeechScript(
            id = scriptId,
            kind = SpeechScriptKind.Assignments,
            title = "作业 · ${request.dateLabel}",
            sections = sections.filter { it.isSpeakable },
            options = options,
        )
    }

    fun exams(request: ExamSpeechRequest): SpeechScript {
        val options = request.options.normalized()
        // dateLabel and startTime are compared as strings, so the order is only chronological when
        // the labels sort that way as text.
        val exams = request.exams
            .filter { it.courseName.isNotBlank() }
            .sortedWith(compareBy<ExamSpeechInput> { it.dateLabel }.thenBy { it.startTime })
        val sections = mutableListOf<SpeechSection>()
        val scriptId = request.scriptId
        if (options.includeOpening) {
            sections += section(scriptId, sections.size, "考试概览", SpeechSectionKind.Opening, listOf(Line("现在朗读考试安排，${request.dateLabel}，共${exams.size}场。", SpeechSegmentKind.Count)), options)
        }
        if (exams.isEmpty()) {
            sections += section(scriptId, sections.size, "没有考试", SpeechSectionKind.Summary, listOf(Line("目前没有考试安排。", SpeechSegmentKind.Count)), options)
        } else {
            exams.forEach { exam ->
                val lines = mutableListOf<Line>()
                lines += Line("${exam.courseName}，${exam.examType.ifBlank { "考试" }}。", SpeechSegmentKind.Heading, emphasis = true)
                if (exam.dateLabel.isNotBlank()) lines += Line("日期，${exam.dateLabel}。", SpeechSegmentKind.Time)
                // With both times the text is "start到end", and with only a start it is the start
                // alone. With only an end it is empty, so no time line is added.
                val time = when {
                    exam.startTime.isNotBlank() && exam.endTime.isNotBlank() -> "${exam.startTime}到${exam.endTime}"
                    exam.startTime.isNotBlank() -> exam.startTime
                    else -> ""
                }
                if (time.isNotBlank()) lines += Line("时间，$time。", SpeechSegmentKind.Time)
                if (options.includeLocations && exam.location.isNotBlank()) lines += Line("地点，${exam.location}。", SpeechSegmentKind.Location)
                if (exam.seatNumber.isNotBlank()) lines += Line("座位号，${exam.seatNumber}。", SpeechSegmentKind.Detail)
                if (options.includeNotes && !exam.note.isNullOrBlank()) lines += Line("备注，${exam.note}。", SpeechSegmentKind.Detail)
                // The arrival reminder is added to every exam regardless of options.
                lines += Line("请提前十五分钟到场，带好学生证和文具。", SpeechSegmentKind.Warning)
                sections += section(scriptId, sections.size, exam.courseName, SpeechSectionKind.Exam, lines, options, sourceId = exam.id)
            }
        }
        if (options.includeClosing) {
            sections += section(scriptId, sections.size, "结束", SpeechSectionKind.Closing, listOf(Line("考试安排播报完毕。", SpeechSegmentKind.Closing)), options)
        }
        return SpeechScript(
            id = scriptId,
            kind = SpeechScriptKind.Exams,
            title = "考试 · ${request.dateLabel}",
            sections = sections.filter { it.isSpeakable },
            options = options,
        )
    }

    /**
     * Briefings ignore includeOpening and includeClosing. The headline section is always added,
     * and the closing depends only on request.closing being non-blank.
     */
    fun briefing(request: BriefingSpeechRequest): SpeechScript {
        val options = request.options.normalized()
        val scriptId = request.scriptId
        val sections = mutableListOf<SpeechSection>()
        val lines = mutableListOf<Line>()
        val headline = request.headline.ifBlank { "今日简报。" }
        lines += Line(headline, SpeechSegmentKind.Heading, emphasis = true)
        if (request.summary.isNotBlank()) lines += Line(request.summary, SpeechSegmentKind.Fact)
        sections += section(scriptId, sections.size, "简报", SpeechSectionKind.Opening, lines, options)

        if (request.highlights.isNotEmpty()) {
            // Highlights are numbered from 1, all marked as Warning, and only the first is
            // emphasized.
            val highlights = request.highlights.mapIndexed { index, item ->
                Line("第${index + 1}条，$item", SpeechSegmentKind.Warning, emphasis = index == 0)
            }
            sections += section(scriptId, sections.size, "重点", SpeechSectionKind.Highlight, highlights, options)
        }

        if (request.closing.isNotBlank()) {
            sections += section(scriptId, sections.size, "结束", SpeechSectionKind.Closing, listOf(Line(request.closing, SpeechSegmentKind.Closing)), options)
        }

        return SpeechScript(
            id = scriptId,
            kind = SpeechScriptKind.Briefing,
            title = if (request.dateLabel.isBlank()) "今日简报" else "简报 · ${request.dateLabel}",
            sections = sections.filter { it.isSpeakable },
            options = options,
        )
    }

    private fun section(
        scriptId: String,
        index: Int,
        title: String,
        kind: SpeechSectionKind,
        lines: List<Line>,
        options: ScriptOptions,
        sourceId: String? = null,
        sectionIndexHint: Int = index + 1,
    ): SpeechSection {
        val segments = mutableListOf<SpeechSegment>()
        // Blank lines are skipped, but lineIndex still counts them, so segment IDs keep each
        // line's original position.
        lines.forEachIndexed { lineIndex, line ->
            val text = line.text
            if (text.isNotBlank()) {
                // The segment ID prefix is scriptId, the lowercased kind, the index hint and the
                // line index, for example "s1-course-2-0".
                segments += SpeechSegmenter.buildSegments(
                    "$scriptId-${kind.name.lowercase()}-$sectionIndexHint-$lineIndex",
                    text,
                    line.kind,
                    sourceId,
                    options,
                    line.emphasis,
                )
            }
        }
        // These base pauses, in milliseconds, give item sections the longest gap and closings the
        // shortest.
        val durationHint = when (kind) {
            SpeechSectionKind.Course,
            SpeechSectionKind.Assignment,
            SpeechSectionKind.Exam -> 520
            SpeechSectionKind.Highlight -> 460
            SpeechSectionKind.Closing -> 300
            else -> 380
        }
        // The pause is the base scaled by pauseScale, truncated and clamped to 120..1600. For
        // example, 520 × 1.5 = 780, while 520 × 4 = 2080 is clamped to 1600. The section ID uses
        // the real index, not the hint.
        return SpeechSection(
            id = "$scriptId-${kind.name.lowercase()}-$index",
            title = title,
            kind = kind,
            segments = segments,
            pauseAfterMs = (durationHint * options.pauseScale).toInt().coerceIn(120, 1_600),
            sourceId = sourceId,
        )
    }

    /**
     * An empty schedule always gets the same line, whatever the style.
     */
    private fun closingLine(style: SpeechStyle, empty: Boolean): String {
        if (empty) return "课表是空的，可以安心安排自己的时间。"
        return when (style) {
            SpeechStyle.Concise -> "课表播报完毕。"
            SpeechStyle.Detailed -> "课表播报完毕。出门前记得再看一眼地点，祝你上课顺利。"
            else -> "课表播报完毕，祝你上课顺利。"
        }
    }

    /**
     * Holds one sentence before segmentation, along with its segment kind and whether it is
     * emphasized.
     */
    private data class Line(
        val text: String,
        val kind: SpeechSegmentKind,
        val emphasis: Boolean = false,
    )
}
