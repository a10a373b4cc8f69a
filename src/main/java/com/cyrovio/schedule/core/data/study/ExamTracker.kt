/*
 * Answers questions about a fixed snapshot of exams as seen from one moment, now: upcoming and
 * past lists, per-day timelines, pairwise time conflicts, carried-item checks, a staged prep plan,
 * readiness levels and score ranges. Every time-based answer compares against the now given at
 * construction. Update methods such as toggleItem and recordScore return a new exam list and leave
 * the tracker unchanged, so a caller must build a new ExamTracker from that list before querying
 * again. query runs filter and then sort.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/** 是否需要携带备考物品（根据要求的事项是否非空判断）。 */
fun StudyExam.needsItems(): Boolean = requiredItems.isNotEmpty()

/** 距考试开始的分钟数（负数表示已开始/已结束）。 */
fun StudyExam.minutesUntilStart(now: LocalDateTime): Long =
    ChronoUnit.MINUTES.between(now, startAt)

/** 指定时刻是否落在考试时段内（含开始，不含结束）。 */
fun StudyExam.covers(moment: LocalDateTime): Boolean =
    !moment.isBefore(startAt) && moment.isBefore(endAt)

/**
 * 考试跟踪：时间 / 地点 / 考试范围 / 时间轴 / 携带物品 / 复习准备度 /
 * 成绩记录 / 成绩估算 / 历史成绩对比。
 */
class ExamTracker(exams: List<StudyExam>, private val now: LocalDateTime) {

    // Copied once at construction; every update method maps over this list to build its result
    // without changing it.
    val items: List<StudyExam> = exams.toList()

    fun byId(id: String): StudyExam? = items.firstOrNull { it.id == id }
    fun courses(): List<String> = items.map { it.courseName }.distinct().sorted()

    /** 即将到来的考试（未结束），按时间排序。 */
    fun upcoming(limit: Int = Int.MAX_VALUE): List<StudyExam> =
        items.filter { it.endAt.isAfter(now) }.sortedBy { it.startAt }.take(limit)

    fun past(limit: Int = Int.MAX_VALUE): List<StudyExam> =
        items.filter { !it.endAt.isAfter(now) }.sortedByDescending { it.startAt }.take(limit)

    fun today(): List<StudyExam> =
        items.filter { it.startAt.toLocalDate() == now.toLocalDate() }.sortedBy { it.startAt }

    /** 最近一场考试距今的天数。 */
    fun daysUntilNextExam(): Long? =
        upcoming(1).firstOrNull()?.let { ChronoUnit.DAYS.between(now.toLocalDate(), it.startAt.toLocalDate()) }

    // Counts calendar dates, not 24-hour spans: at 23:00, an exam starting 08:00 the next day
    // gives 1; earlier exams give negatives.
    fun daysUntil(exam: StudyExam): Long =
        ChronoUnit.DAYS.between(now.toLocalDate(), exam.startAt.toLocalDate())

    // ---------------- 时间轴 ----------------

    /** 按日期分组的考试时间轴。 */
    fun timeline(): List<ExamDay> =
        items.groupBy { it.startAt.toLocalDate() }
            .map { (d, list) -> ExamDay(d, list.sortedBy { it.startAt }) }
            .sortedBy { it.date }

    /** 即将到来的考试时间轴（从今天起）。 */
    fun upcomingTimeline(): List<ExamDay> = timeline().filter { !it.date.isBefore(now.toLocalDate()) }

    // ---------------- 冲突检测 ----------------

    /** 检测所有考试两两间的时间冲突（含间隔过近不足 [gapMinutes] 分钟）。 */
    fun conflicts(gapMinutes: Long = 60): List<ExamConflict> {
        // Sorting by start allows the early break below: once b starts more than gapMinutes after
        // a ends, every later exam starts later still.
        val sorted = items.sortedBy { it.startAt }
        val result = mutableListOf<ExamConflict>()
        for (i in sorted.indices) for (j in i + 1 until sorted.size) {
            val a = sorted[i]; val b = sorted[j]
            if (b.startAt.isAfter(a.endAt.plusMinutes(gapMinutes))) break
            // Positive only when the two ranges overlap: a 9:00–11:00 with b 10:00–12:00 gives 60,
            // while b starting 11:30 gives -30.
            val overlap = ChronoUnit.MINUTES.between(
                maxOf(a.startAt, b.startAt), minOf(a.endAt, b.endAt)
            )
            val sameDay = a.startAt.toLocalDate() == b.startAt.toLocalDate()
            if (overlap > 0) {
                result += ExamConflict(a, b, sameDay, overlap)
            } else if (sameDay && !b.startAt.isAfter(a.endAt.plusMinutes(gapMinutes))) {
                // A close pair on one day stores the threshold, not the real gap: a ending 11:00
                // and b at 11:30 give 60 by default. Close pairs on different days are skipped.
                result += ExamConflict(a, b, sameDay, gapMinutes)
            }
        }
        return result
    }

    fun conflictingIds(): Set<String> =
        conflicts().flatMap { listOf(it.first.id, it.second.id) }.toSet()

    // ---------------- 携带物品 ----------------

    fun itemsReady(exam: StudyExam): Boolean = missingItems(exam).isEmpty()

    /** 勾选/取消携带物品，返回更新列表。 */
    fun toggleItem(examId: String, item: String): List<StudyExam> = items.map { exam ->
        if (exam.id != examId) exam
        else {
            val next = exam.carriedItems.toMutableSet()
            // add returns false when the item is already there, so one call checks or unchecks it;
            // the raw text is stored and is only normalized in missingItems.
            if (!next.add(item)) next.remove(item)
            exam.copy(carriedItems = next)
        }
    }

    // ---------------- 复习准备度 ----------------

    fun toggleReview(examId: String, itemId: String): List<StudyExam> = items.map { exam ->
        if (exam.id != examId) exam
        else exam.copy(reviewChecklist = exam.reviewChecklist.map {
            if (it.id == itemId) it.toggle() else it
        })
    }

    // The id is derived from the current count: exam "e1" holding two review points gets "e1-r3".
    fun addReviewPoint(examId: String, label: String): List<StudyExam> = items.map { exam ->
        if (exam.id != examId) exam
        else exam.copy(reviewChecklist = exam.reviewChecklist + StudyCheckItem("${exam.id}-r${exam.reviewChecklist.size + 1}", label))
    }

    /** 考前准备阶段。 */
    fun prepPlan(exam: StudyExam): List<ExamPrepStage> {
        val days = daysUntil(exam)
        val reviewDone = exam.reviewChecklist.count { it.done }
        val reviewTotal = exam.reviewChecklist.size
        val itemsReadyCount = exam.requiredItems.size - missingItems(exam).size
        val itemsTotal = exam.requiredItems.size
        // Lead times are 7, 3, 1 and 0 days; the first stage needs a non-empty, fully checked
        // checklist, the third needs two mock scores with the exam a day away at most, and the
        // last counts as done when nothing is required.
        return listOf(
            ExamPrepStage(
                title = "通读考试范围", detail = if (reviewTotal == 0) "还没录入范围" else "已复习 $reviewDone / $reviewTotal 个知识点", leadDays = 7,
                done = reviewTotal > 0 && reviewDone >= reviewTotal
            ),
            ExamPrepStage(
                title = "章节刷题", detail = if (exam.mockScores.isEmpty()) "还没有模拟成绩"
                else "最近一次模拟 ${exam.mockScores.last().roundToInt()} 分", leadDays = 3, done = exam.mockScores.isNotEmpty()
            ),
            ExamPrepStage(
                title = "错题复盘", detail = "把上次的错题重做一遍", leadDays = 1,
                done = days <= 1 && exam.mockScores.size >= 2
            ),
            ExamPrepStage(
                title = "证件与物品准备", detail = if (itemsTotal == 0) "没有必带物品" else "已备齐 $itemsReadyCount / $itemsTotal",
                leadDays = 0, done = itemsReady(exam)
            )
        )
    }

    /** 综合复习准备度评估。 */
    fun readiness(exam: StudyExam): ExamReadiness {
        val days = daysUntil(exam)
        val scope = exam.scopeCoverage()
        val itemRatio = exam.itemCoverage()
        val review = exam.reviewChecklist.checkFraction()
        // Checklist and item coverage only matter for the fully prepared LOW case; otherwise scope
        // alone decides, so scope 0.45 gives HIGH and 0.2 gives CRITICAL. A past exam is LOW,
        // labeled as finished.
        val priority = when {
            days < 0 -> StudyPriority.LOW
            scope >= 0.99f && review >= 0.99f && itemRatio >= 0.99f -> StudyPriority.LOW
            scope >= 0.6f -> StudyPriority.NORMAL
            scope >= 0.3f -> StudyPriority.HIGH
            else -> StudyPriority.CRITICAL
        }
        val label = when (priority) {
            StudyPriority.LOW -> if (days < 0) "已结束" else "准备充分"
            StudyPriority.NORMAL -> "基本就绪"
            StudyPriority.HIGH -> "还需复习"
            StudyPriority.CRITICAL -> "亟需复习"
        }
        return ExamReadiness(priority, label, days, scope, itemRatio, review)
    }

    // ---------------- 成绩估算 ----------------

    /**
     * 成绩估算：基于模拟成绩或相关作业均分、复习覆盖度给出区间估计。
     * [relatedScores]：相关作业的得分。
     */
    fun estimateScore(exam: StudyExam, relatedScores: List<Double> = emptyList()): ScoreEstimate {
        val basis = mutableListOf<String>()
        val base: Double
        // The base prefers mock scores, then related scores, then a fixed 75; basis records which
        // source was used.
        if (exam.mockScores.isNotEmpty()) {
            val mockAvg = exam.mockScores.average()
            basis += "模拟考 ${exam.mockScores.size} 次均分 ${mockAvg.roundToInt()}"
            base = mockAvg
        } else if (relatedScores.isNotEmpty()) {
            val relAvg = relatedScores.average()
            basis += "相关作业均分 ${relAvg.roundToInt()}"
            base = relAvg
        } else {
            basis += "无历史数据，按基准分估算"
            base = 75.0
        }
        val coverage = exam.scopeCoverage().toDouble()
        // 覆盖度高于 0.5 时期望分上浮，低于 0.5 时下浮
        val expected = (base + (coverage - 0.5) * 20.0).coerceIn(0.0, 100.0)
        // Example: mocks 70 and 80 average 75; at coverage 0.8, expected is 75 + 6 = 81 and spread
        // is 0.2 × 20 + 8 = 12, giving 69 to 93, and confidence below becomes 0.25 + 0.36 + 0.2 =
        // 0.81.
        val spread = (1 - coverage) * 20.0 + 8.0
        val low = (expected - spread).coerceAtLeast(0.0)
        val high = (expected + spread).coerceAtMost(100.0)
        val confidence = (0.25 + coverage * 0.45 + (if (exam.mockScores.isNotEmpty()) 0.2 else 0.0))
            .toFloat().coerceIn(0f, 1f)
        return ScoreEstimate(low, expected, high, confidence, basis)
    }

    // ---------------- 成绩记录 ----------------

    fun recordScore(examId: String, score: Double): List<StudyExam> = items.map { exam ->
        if (exam.id == examId) exam.copy(actualScore = score.coerceIn(0.0, exam.scoreMax)) else exam
    }

    // recordScore above clamps to 0..scoreMax, turning 105 into 100 when the maximum is 100; this
    // stores the value as given, null included.
    fun setEstimate(examId: String, score: Double?): List<StudyExam> = items.map { exam ->
        if (exam.id == examId) exam.copy(estimatedScore = score) else exam
    }

    fun averageScore(): Double? {
        val normalized = items.mapNotNull { it.normalizedScore() }
        return if (normalized.isEmpty()) null else normalized.average()
    }

    fun scoreByCourse(): Map<String, Double?> = items.groupBy { it.courseName }.mapValues { (_, exams) ->
        if (exams.any { it.normalizedScore() != null }) exams.mapNotNull { it.normalizedScore() }.average() else null
    }

    fun countByType(): Map<ExamType, Int> = items.groupingBy { it.type }.eachCount()

    /** 所有考试权重之和。 */
    fun totalWeight(): Double = items.sumOf { it.weight }

    /** 指定天数内的考试。 */
    fun withinDays(days: Long): List<StudyExam> =
        items.filter {
            val d = ChronoUnit.DAYS.between(now.toLocalDate(), it.startAt.toLocalDate())
            // Today counts as day 0 even for exams already over; a negative days gives an empty
            // range, hence an empty list.
            d in 0..days
        }.sortedBy { it.startAt }

    // ---------------- 搜索 & 排序 ----------------

    fun filter(filter: ExamFilter): List<StudyExam> {
        val tokens = StudyText.queryTokens(filter.keyword)
        // Computed once before the loop so the pairwise conflict scan, at the default 60-minute
        // gap, does not run per exam.
        val conflicted = if (filter.onlyConflicts) conflictingIds() else emptySet()
        return items.filter { e ->
            if (filter.course != null && e.courseName != filter.course) return@filter false
            if (filter.types.isNotEmpty() && e.type !in filter.types) return@filter false
            if (filter.onlyUpcoming && !e.endAt.isAfter(now)) return@filter false
            if (filter.onlyConflicts && e.id !in conflicted) return@filter false
            if (tokens.isNotEmpty()) {
                // Keyword search covers course name and code, location, scope entries and notes,
                // not the exam type.
                val corpus = "${e.courseName} ${e.courseCode} ${e.location} ${e.scope.joinToString(" ")} ${e.notes}"
                if (!StudyText.matches(corpus, tokens)) return@filter false
            }
            true
        }
    }

    fun sort(list: List<StudyExam>, sort: ExamSort): List<StudyExam> = when (sort) {
        ExamSort.DATE -> list.sortedWith(compareBy<StudyExam> { it.startAt }.thenBy { it.id })
        ExamSort.COURSE -> list.sortedWith(compareBy<StudyExam> { it.courseName }.thenBy { it.startAt })
        ExamSort.TYPE -> list.sortedWith(compareBy<StudyExam> { it.type.ordinal }.thenBy { it.startAt })
        // Unscored exams count as -1.0, placing them after every exam with a non-negative score.
        ExamSort.SCORE -> list.sortedWith(compareByDescending<StudyExam> { it.normalizedScore() ?: -1.0 }.thenBy { it.startAt })
        // Ascending, so the least ready exam comes first; readiness is recomputed on each
        // comparison.
        ExamSort.READINESS -> list.sortedWith(compareBy<StudyExam> { readiness(it).score }.thenBy { it.startAt })
    }

    fun query(filter: ExamFilter, sort: ExamSort): List<StudyExam> = sort(filter(filter), sort)

    // normalizeItem trims, lowercases and removes all whitespace, so "Student ID" and "studentid"
    // compare equal.
    companion object {
        /** 规范化物品名（去空白、统一大小写），便于缺失比对。 */
        fun normalizeItem(text: String): String = text.trim().lowercase().replace(Regex("\\s+"), "")

        /** 缺少的必备物品（必带但未勾选）。 */
        fun missingItems(exam: StudyExam): List<String> {
            if (exam.requiredItems.isEmpty()) return emptyList()
            // Blank carried entries are dropped, since an empty name would be contained in every
            // required name.
            val carried = exam.carriedItems.map(::normalizeItem).filter { it.isNotEmpty() }
            return exam.requiredItems.filter { required ->
                val normalizedRequired = normalizeItem(required)
                // Containment either way counts as carried: required "ID card" is met by carried
                // "student ID card", since "studentidcard" contains "idcard".
                carried.none { it == normalizedRequired || it.contains(normalizedRequired) || normalizedRequired.contains(it) }
            }
        }
    }
}
