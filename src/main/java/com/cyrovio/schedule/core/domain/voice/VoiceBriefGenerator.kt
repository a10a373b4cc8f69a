/*
 * Builds a spoken schedule brief for one day from a request of courses, tasks and exams. generate
 * first filters and sorts the inputs and clamps the current minute, then computes metrics once. It
 * hands the same cleaned lists, the ongoing and next course, and the metrics to separate builders
 * for the greeting, headline, summary, ranked highlights, sections, closing, actions and timeline.
 * It then feeds the headline, summary, highlight texts and closing into SpeechScriptFactory to get
 * the script. The object holds no state, so calls are independent, and metrics exposes the same
 * counting without building a brief.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * BriefRequest -> VoiceBrief 的纯 Kotlin 生成器。
 *
 * 不依赖 Android、不依赖 TTS/STT/LLM/网络。
 */
object VoiceBriefGenerator {
    /**
     * Every builder below receives the filtered, sorted lists made here and never the raw request
     * lists; the only exception is request.tomorrowCourses, which is read unfiltered.
     */
    fun generate(request: BriefRequest): VoiceBrief {
        // Courses with blank names are dropped; ties on startMinute are broken by startSection, so
        // the list order is what firstOrNull, the transfer check and the longest-gap pair rely on.
        val courses = request.courses.filter { it.name.isNotBlank() }.sortedWith(
            compareBy({ it.startMinute }, { it.startSection }),
        )
        // Tasks keep their input order, so the due-today sample picked later is the first matching
        // task as supplied, not the earliest deadline.
        val tasks = request.tasks.filter { it.title.isNotBlank() }
        val exams = request.exams.filter { it.courseName.isNotBlank() }.sortedBy { it.startMinute }
        // Clamps to one day's minutes, 0..1439; for example, 1500 becomes 1439 (23:59) and -10
        // becomes 0.
        val nowMinute = request.nowMinuteOfDay.coerceIn(0, 23 * 60 + 59)
        val metrics = metricsOf(
            courses = courses,
            tasks = tasks,
            exams = exams,
        )

        val greeting = buildGreeting(request, nowMinute)
        // An ongoing class only exists for Today; a course spanning 480..580 is ongoing at
        // nowMinute 480 and no longer at 580, because endMinute is exclusive.
        val ongoing = if (request.scope == BriefScope.Today) {
            courses.firstOrNull { it.startMinute <= nowMinute && nowMinute < it.endMinute }
        } else {
            null
        }
        // For Today the next course must start strictly after now, so one starting exactly at
        // nowMinute counts as ongoing instead; for Tomorrow it is simply the earliest course.
        val next = if (request.scope == BriefScope.Today) {
            courses.firstOrNull { it.startMinute > nowMinute }
        } else {
            courses.firstOrNull()
        }
        val scopeWord = if (request.scope == BriefScope.Today) "今天" else "明天"
        val headline = buildHeadline(
            request = request,
            courses = courses,
            exams = exams,
            greeting = greeting,
            scopeWord = scopeWord,
            ongoing = ongoing,
            next = next,
            nowMinute = nowMinute,
        )
        val summary = buildSummary(
            request = request,
            courses = courses,
            tasks = tasks,
            exams = exams,
            metrics = metrics,
            scopeWord = scopeWord,
        )
        // The sort by priority is stable, so equal priorities keep build order; the limit is
        // clamped to 1..10, so maxHighlights 0 still yields one highlight and 50 yields at most
        // ten.
        val highlights = buildHighlights(
            request = request,
            courses = courses,
            tasks = tasks,
            exams = exams,
            metrics = metrics,
            ongoing = ongoing,
            next = next,
            nowMinute = nowMinute,
            scopeWord = scopeWord,
        )
            .sortedBy { it.priority }
            .take(request.maxHighlights.coerceIn(1, 10))
        val sections = buildSections(
            courses = courses,
            tasks = tasks,
            exams = exams,
        )
        val closing = buildClosing(request.tone)
        val actions = buildActions(request.scope)
        val timeline = buildTimeline(courses = courses, exams = exams)
        // Only the highlight texts go into the script; their kinds, priorities and ids stay on the
        // VoiceBrief alone.
        val script = SpeechScriptFactory.briefing(
            BriefingSpeechRequest(
                headline = headline,
                summary = summary,
                highlights = highlights.map { it.text },
                closing = closing,
                options = request.scriptOptions,
                dateLabel = "${request.date.monthValue}月${request.date.dayOfMonth}日",
                scriptId = "brief-${request.scope.name.lowercase()}-${request.date}",
            ),
        )
        // Built from the same pattern as scriptId above, so the brief and its script share one id,
        // for example brief-today- followed by the date's string form.
        val briefId = "brief-${request.scope.name.lowercase()}-${request.date}"

        return VoiceBrief(
            id = briefId,
            scope = request.scope,
            dateLabel = "${request.date.monthValue}月${request.date.dayOfMonth}日",
            weekdayLabel = request.weekdayLabel,
            greeting = greeting,
            headline = headline,
            summary = summary,
            highlights = highlights,
            sections = sections,
            closing = closing,
            metrics = metrics,
            actions = actions,
            timeline = timeline,
            script = script,
            generatedAtLabel = "生成于 ${formatMinute(nowMinute)}",
        )
    }

    /**
     * 只计算 metrics，不生成完整 brief。
     */
    fun metrics(
        courses: List<BriefCourse> = emptyList(),
        tasks: List<BriefTask> = emptyList(),
        exams: List<BriefExam> = emptyList(),
    ): BriefMetrics = metricsOf(courses, tasks, exams)

    /**
     * Course metrics are taken over a list re-sorted by startMinute only, while the task counts
     * read the isDueToday and overdue flags exactly as given.
     */
    private fun metricsOf(
        courses: List<BriefCourse>,
        tasks: List<BriefTask>,
        exams: List<BriefExam>,
    ): BriefMetrics {
        val sorted = courses.sortedBy { it.startMinute }
        var longestGap = 0
        var gapCount = 0
        // Adjacent gaps are measured from one course's end to the next one's start; for example,
        // ends at 580 and next starts at 600 gives 20, which is below 30 and not counted.
        // Overlapping courses give negative gaps, which update neither value because longestGap
        // starts at 0.
        for (i in 1 until sorted.size) {
            val gap = sorted[i].startMinute - sorted[i - 1].endMinute
            if (gap > longestGap) {
                longestGap = gap
            }
            // 30 分钟以上的间隔算作一个空档
            if (gap >= 30) {
                gapCount++
            }
        }
        // The sum of per-course durations, not the span from first start to last end, so gaps are
        // not included.
        val classMinutes = courses.sumOf { it.durationMinutes }
        val firstStart = sorted.minOfOrNull { it.startMinute }
        val lastEnd = sorted.maxOfOrNull { it.endMinute }
        // Overdue tasks are excluded here, so a task flagged both due today and overdue is counted
        // only as overdue.
        val dueToday = tasks.count { it.isDueToday && !it.overdue }
        val overdue = tasks.count { it.overdue }
        // Arguments are positional, so their order must match the BriefMetrics constructor
        // parameters exactly.
        return BriefMetrics(
            courses.size,
            classMinutes,
            firstStart,
            lastEnd,
            longestGap,
            gapCount,
            tasks.size,
            dueToday,
            overdue,
            exams.size,
        )
    }

    /**
     * Tomorrow briefs always get the fixed word, and no address is added. For Today, nowMinute 700
     * (11:40) falls in 690..839 and gives the noon greeting; anything from 23:00 through 4:59
     * falls to the else branch.
     */
    private fun buildGreeting(request: BriefRequest, nowMinute: Int): String {
        if (request.scope == BriefScope.Tomorrow) return "明天"
        val phase = when (nowMinute) {
            in 5 * 60..8 * 60 + 59 -> "早上好"
            in 9 * 60..11 * 60 + 29 -> "上午好"
            in 11 * 60 + 30..13 * 60 + 59 -> "中午好"
            in 14 * 60..17 * 60 + 59 -> "下午好"
            in 18 * 60..22 * 60 + 59 -> "晚上好"
            else -> "夜深了"
        }
        return if (request.address.isBlank()) phase else "$phase，${request.address}"
    }

    private fun buildHeadline(
        request: BriefRequest,
        courses: List<BriefCourse>,
        exams: List<BriefExam>,
        greeting: String,
        scopeWord: String,
        ongoing: BriefCourse?,
        next: BriefCourse?,
        nowMinute: Int,
    ): String {
        val examSentence = if (exams.isNotEmpty()) {
            "${scopeWord}有${exams.size}场考试。"
        } else {
            ""
        }
        // Branch order sets precedence: Tomorrow cases first, then an ongoing class, then the next
        // class, then the all-finished case, and last the no-class case.
        val scheduleSentence = when {
            request.scope == BriefScope.Tomorrow && courses.isNotEmpty() -> {
                "${scopeWord}有${courses.size}门课，第一门是${courses.first().name}，${courses.first().timeLabel}。"
            }
            request.scope == BriefScope.Tomorrow -> "${scopeWord}没有课。"
            ongoing != null -> {
                // 如果正在上课，播报现在时间 + 正在上的课。
                "现在是 ${formatMinute(nowMinute)}，你正在上${ongoing.name}，" +
                    "地点是${ongoing.location.ifBlank { "未填写" }}。"
            }
            next != null -> {
                "${scopeWord}有${courses.size}门课，下一门是${next.name}，${formatMinute(next.startMinute)} 开始。"
            }
            courses.isNotEmpty() -> "${scopeWord}的${courses.size}门课已经全部结束。"
            else -> "${scopeWord}没有课。"
        }
        // Any exam count is spoken before the schedule sentence, so with two exams and an ongoing
        // class the headline opens with the exam count.
        val composed = if (examSentence.isBlank()) {
            scheduleSentence
        } else {
            examSentence + scheduleSentence
        }
        return composed
    }

    private fun buildSummary(
        request: BriefRequest,
        courses: List<BriefCourse>,
        tasks: List<BriefTask>,
        exams: List<BriefExam>,
        metrics: BriefMetrics,
        scopeWord: String,
    ): String {
        val sb = StringBuilder()
        if (courses.isNotEmpty()) {
            // Courses from 08:00 to 11:40 with durations 100 and 100 give a line with those two
            // times and 200 minutes; the times come from the metrics, which are non-null whenever
            // courses is non-empty.
            sb.append(
                "${scopeWord}课程 ${metrics.firstStartMinute?.let(::formatMinute).orEmpty()} 到 " +
                    "${metrics.lastEndMinute?.let(::formatMinute).orEmpty()}，" +
                    "共 ${metrics.classMinutes} 分钟",
            )
        } else {
            sb.append("${scopeWord}没有课程")
        }
        sb.append("；作业 ${tasks.size} 项")
        if (metrics.dueTodayCount > 0) {
            sb.append("，其中 ${metrics.dueTodayCount} 项今天截止")
        }
        if (metrics.overdueCount > 0) {
            sb.append("，${metrics.overdueCount} 项已逾期")
        }
        sb.append("；考试 ${exams.size} 场。")
        // The same three-part condition gates the TomorrowPreview highlight, so the summary and
        // highlights mention tomorrow together or not at all.
        if (
            request.scope == BriefScope.Today &&
            request.includeTomorrowPreview &&
            request.tomorrowCourses.isNotEmpty()
        ) {
            sb.append("明天有 ${request.tomorrowCourses.size} 门课。")
        }
        return sb.toString()
    }

    private fun buildHighlights(
        request: BriefRequest,
        courses: List<BriefCourse>,
        tasks: List<BriefTask>,
        exams: List<BriefExam>,
        metrics: BriefMetrics,
        ongoing: BriefCourse?,
        next: BriefCourse?,
        nowMinute: Int,
        scopeWord: String,
    ): List<BriefHighlight> {
        val output = mutableListOf<BriefHighlight>()
        // Each exam becomes its own priority-1 highlight, so several exams can fill most of a
        // small highlight limit.
        exams.forEach { exam ->
            val seatPart = if (exam.seatNumber.isBlank()) "" else "，座位 ${exam.seatNumber}"
            val locationPart = if (exam.location.isBlank()) "" else "，地点 ${exam.location}"
            output += BriefHighlight(
                kind = BriefHighlightKind.Exam,
                text = "${scopeWord} ${formatMinute(exam.startMinute)} ${exam.courseName}${exam.type}$locationPart$seatPart，提前十五分钟到场。",
                priority = 1,
                relatedId = exam.id,
            )
        }
        if (metrics.overdueCount > 0) {
            // Picks the overdue task with the largest priority value, matching the task sections,
            // which order by priority descending.
            val overdueTask = tasks.filter { it.overdue }.maxByOrNull { it.priority }
            val titleHint = overdueTask?.let { "，先处理「${it.title}」" }.orEmpty()
            output += BriefHighlight(
                kind = BriefHighlightKind.OverdueTask,
                text = "有 ${metrics.overdueCount} 项作业已逾期$titleHint。",
                priority = 2,
            )
        }
        if (metrics.dueTodayCount > 0) {
            // The sample uses the same test as the dueToday count, so it is non-null inside this
            // branch; its deadline time is appended only when dueMinuteOfDay is present.
            val sample = tasks.firstOrNull { it.isDueToday && !it.overdue }
            val timeNote = sample?.dueMinuteOfDay?.let { "，${formatMinute(it)} 截止" }.orEmpty()
            val titleHint = sample?.let { "，最近的是「${it.title}」" }.orEmpty()
            output += BriefHighlight(
                kind = BriefHighlightKind.DueToday,
                text = "今天有 ${metrics.dueTodayCount} 项作业截止$titleHint$timeNote。",
                priority = 3,
                relatedId = sample?.id,
            )
        }
        // Priority 0 is the lowest value used, so an ongoing class always heads the sorted
        // highlights; the remaining minutes use the clamped nowMinute.
        if (ongoing != null) {
            output += BriefHighlight(
                kind = BriefHighlightKind.OngoingClass,
                text = "正在上${ongoing.name}，${ongoing.timeLabel}，${ongoing.location.ifBlank { "地点未填写" }}，${ongoing.endMinute - nowMinute} 分钟后下课。",
                priority = 0,
                relatedId = ongoing.id,
            )
        } else if (next != null) {
            // For Tomorrow, next comes from tomorrow's list but nowMinute is today's time, so a
            // full day is added to its start. The difference is clamped to 0.
            val dayOffset = if (request.scope == BriefScope.Today) 0 else 24 * 60
            // For example, on a Tomorrow brief at 22:00 (1320) with a class at 08:00 (480), the
            // result is 480 + 1440 - 1320 = 600 minutes.
            val minutes = (next.startMinute + dayOffset - nowMinute).coerceAtLeast(0)
            output += BriefHighlight(
                kind = BriefHighlightKind.NextClass,
                text = "下一门是${next.name}，${formatMinute(next.startMinute)} 开始，还有 ${minutes} 分钟，地点 ${next.location.ifBlank { "未填写" }}。",
                priority = 1,
                relatedId = next.id,
            )
        }
        // 只提示第一处需要赶场的换教室
        for (index in 1 until courses.size) {
            val previous = courses[index - 1]
            val course = courses[index]
            val gap = course.startMinute - previous.endMinute
            // A transfer is flagged only for a non-negative gap under 20 minutes between two
            // different, non-blank locations; overlapping courses give a negative gap and are
            // skipped.
            if (gap in 0..19 && previous.location.isNotBlank() && course.location.isNotBlank() && course.location != previous.location) {
                output += BriefHighlight(
                    kind = BriefHighlightKind.ShortTransfer,
                    text = "${previous.name}下课后要赶到${course.location}上${course.name}，中间只有 $gap 分钟。",
                    priority = 2,
                    relatedId = course.id,
                )
                break
            }
        }
        // The metrics gap is at least 90 and therefore positive, so pairWithLongestGap finds a
        // pair here; the null check only guards the nullable return.
        if (metrics.longestGapMinutes >= 90) {
            val win = pairWithLongestGap(courses)
            if (win != null) {
                output += BriefHighlight(
                    kind = BriefHighlightKind.LongGap,
                    text = "${win.first.name}和${win.second.name}之间有 ${metrics.longestGapMinutes} 分钟空档，可以吃饭或自习。",
                    priority = 4,
                )
            }
        }
        if (metrics.isFullDay) {
            output += BriefHighlight(
                kind = BriefHighlightKind.LongDay,
                text = "今天是满课，共 ${metrics.courseCount} 门、${metrics.classMinutes} 分钟，记得带水和充电宝。",
                priority = 5,
            )
        }
        // This note is added whenever there are no courses and no exams, so a task-only day gets
        // the text that points to homework.
        if (courses.isEmpty() && exams.isEmpty()) {
            output += BriefHighlight(
                kind = BriefHighlightKind.NoClass,
                text = if (tasks.isEmpty()) {
                    "今天没有课也没有待办，可以安排自习或休息。"
                } else {
                    "今天没有课，可以集中处理作业。"
                },
                priority = 6,
            )
        }
        if (request.scope == BriefScope.Today && request.includeTomorrowPreview && request.tomorrowCourses.isNotEmpty()) {
            // The tomorrow list is neither filtered nor sorted elsewhere, so the earliest start is
            // picked here.
            val firstTomorrow = request.tomorrowCourses.minByOrNull { it.startMinute }
            firstTomorrow?.let { first ->
                output += BriefHighlight(
                    kind = BriefHighlightKind.TomorrowPreview,
                    text = "明天有 ${request.tomorrowCourses.size} 门课，${first.name} ${first.timeLabel} 开始。",
                    priority = 7,
                )
            }
        }
        return output
    }

    /**
     * Walks neighbouring courses in list order and keeps only a strictly larger gap, so among
     * equal gaps the first pair wins; it returns null when no gap is positive.
     */
    private fun pairWithLongestGap(courses: List<BriefCourse>): Pair<BriefCourse, BriefCourse>? {
        var best: Pair<BriefCourse, BriefCourse>? = null
        var bestGap = 0
        for (i in 1 until courses.size) {
            val gap = courses[i].startMinute - courses[i - 1].endMinute
            if (gap > bestGap) {
                bestGap = gap
                best = courses[i - 1] to courses[i]
            }
        }
        return best
    }

    private fun buildSections(
        courses: List<BriefCourse>,
        tasks: List<BriefTask>,
        exams: List<BriefExam>,
    ): List<BriefSection> {
        // Three sections always come back in a fixed order, and an empty group gets a single
        // placeholder line instead of an empty list.
        val scheduleLines = if (courses.isEmpty()) {
            listOf("没有课程")
        } else {
            courses.map { course ->
                buildString {
                    append(course.timeLabel)
                    append("  ")
                    append(course.name)
                    if (course.location.isNotBlank()) {
                        append(" · ").append(course.location)
                    }
                    if (course.teacher.isNotBlank()) {
                        append(" · ").append(course.teacher)
                    }
                }
            }
        }
        val taskLines = if (tasks.isEmpty()) {
            listOf("没有待办作业")
        } else {
            // Overdue tasks come first, then higher priority values; for example, an overdue
            // priority 1 task sorts ahead of a non-overdue priority 5 task.
            tasks.sortedWith(compareByDescending<BriefTask> { it.overdue }.thenByDescending { it.priority }).map { task ->
                buildString {
                    append(task.title)
                    if (task.courseName.isNotBlank()) {
                        append(" · ").append(task.courseName)
                    }
                    append(" · ").append(task.displayDue)
                }
            }
        }
        val examLines = if (exams.isEmpty()) {
            listOf("没有考试安排")
        } else {
            exams.map { exam ->
                buildString {
                    append(exam.timeLabel)
                    append("  ")
                    append(exam.courseName).append(exam.type)
                    if (exam.location.isNotBlank()) {
                        append(" · ").append(exam.location)
                    }
                    if (exam.seatNumber.isNotBlank()) {
                        append(" · 座位 ").append(exam.seatNumber)
                    }
                }
            }
        }
        return listOf(
            BriefSection(title = "课程安排", lines = scheduleLines),
            BriefSection(title = "作业截止", lines = taskLines),
            BriefSection(title = "考试提醒", lines = examLines),
        )
    }

    /**
     * The when has no else branch, so each tone value needs a branch of its own here.
     */
    private fun buildClosing(tone: BriefTone): String = when (tone) {
        BriefTone.Concise -> "播报完毕。"
        BriefTone.Balanced -> "祝你今天顺利。"
        BriefTone.Encouraging -> "先从最重要的一件事开始，今天也会很顺利。"
        BriefTone.Calm -> "慢慢来，按自己的节奏就好。"
    }

    /**
     * Four actions are always returned in a fixed order, and only the schedule command changes
     * with the scope.
     */
    private fun buildActions(scope: BriefScope): List<BriefAction> {
        val label = if (scope == BriefScope.Today) "今天" else "明天"
        return listOf(
            BriefAction(
                label = "朗读完整课表",
                command = "${label}有什么课",
                intent = VoiceCommandIntent.ReadSchedule,
            ),
            BriefAction(
                label = "查看作业",
                command = "今天的作业",
                intent = VoiceCommandIntent.ReadAssignments,
            ),
            BriefAction(
                label = "查看考试",
                command = "考试安排",
                intent = VoiceCommandIntent.ReadExams,
            ),
            BriefAction(
                label = "调整语速",
                command = "语速调到 1.2 倍",
                intent = VoiceCommandIntent.SetSpeed,
            ),
        )
    }

    private fun buildTimeline(
        courses: List<BriefCourse>,
        exams: List<BriefExam>,
    ): List<BriefTimelineEntry> {
        val courseEntries = courses.map { course ->
            BriefTimelineEntry(
                startMinute = course.startMinute,
                endMinute = course.endMinute,
                title = course.name,
                subtitle = listOf(course.location, course.teacher).filter { it.isNotBlank() }.joinToString(" · "),
                kind = BriefHighlightKind.NextClass,
            )
        }
        val examEntries = exams.map { exam ->
            BriefTimelineEntry(
                startMinute = exam.startMinute,
                endMinute = exam.endMinute,
                title = exam.courseName + exam.type,
                subtitle = listOf(exam.location, exam.seatNumber.let { "座位 $it" }.takeIf { exam.seatNumber.isNotBlank() }.orEmpty())
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                kind = BriefHighlightKind.Exam,
            )
        }
        // sortedBy is stable, so when a course and an exam start at the same minute, the course
        // entry stays first.
        return (courseEntries + examEntries).sortedBy { it.startMinute }
    }
}
