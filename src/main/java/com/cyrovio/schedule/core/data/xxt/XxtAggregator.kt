/*
 * Merges paged lists of work, exam, notice and course records without duplicates, sorts them,
 * sorts work into deadline buckets, counts records per course and builds a one-line summary of
 * today's to-do items. Each merge function sends its pages through mergePages. It keys each item
 * by its trimmed id, or by a field fingerprint when the id is blank, and keeps the richer copy.
 * The matching comparator then orders the result. The time-based functions take nowMillis and a
 * zone from the caller and get their day and week boundaries from XxtTime. The object keeps only
 * constants, so calls share no state.
 */
package com.cyrovio.schedule.core.data.xxt

import java.time.ZoneId

/**
 * 纯计算聚合器：跨分页去重、列表聚合、按时间分桶、未完成数量、今日待办摘要等。
 * 不发起任何网络请求。
 */
object XxtAggregator {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is computed in Long so the product cannot overflow
     * Int.
     */
    private const val DUE_SOON_MILLIS = 24 * 60 * 60 * 1000L
    /**
     * Used as the course key when courseName is blank, so all such items count together in one
     * row.
     */
    private const val UNCATEGORIZED = "未分类"

    // ─── 去重 ─────────────────────────────────────────────────────────

    /**
     * 跨分页去重（id 优先，无 id 时用 title+course+deadline+status 兜底）+ 升序排列。
     */
    fun mergeWorks(pages: List<List<XxtWorkItem>>): List<XxtWorkItem> =
        mergePages(pages, XxtWorkItem::id, ::workFingerprint, ::workRichness) { it.toJson() }
            .sortedWith(workOrder())

    /**
     * Lets callers pass each page as a separate argument, for example mergeWorks(page1, page2);
     * the pages then follow the same path as the list form.
     */
    fun mergeWorks(vararg pages: List<XxtWorkItem>): List<XxtWorkItem> = mergeWorks(pages.toList())

    /**
     * 跨分页去重 + 升序排列。
     */
    fun mergeExams(pages: List<List<XxtExamItem>>): List<XxtExamItem> =
        mergePages(pages, XxtExamItem::id, ::examFingerprint, ::examRichness) { it.toJson() }
            .sortedWith(examOrder())

    fun mergeExams(vararg pages: List<XxtExamItem>): List<XxtExamItem> = mergeExams(pages.toList())

    /**
     * 跨分页去重 + 降序排列（最新优先）。
     */
    fun mergeNotices(pages: List<List<XxtNoticeItem>>): List<XxtNoticeItem> =
        mergePages(pages, XxtNoticeItem::id, ::noticeFingerprint, ::noticeRichness) { it.toJson() }
            .sortedWith(noticeOrder())

    fun mergeNotices(vararg pages: List<XxtNoticeItem>): List<XxtNoticeItem> = mergeNotices(pages.toList())

    /**
     * 跨分页去重 + 按课程 ID/名称排列。
     */
    fun mergeCourses(pages: List<List<XxtCourseItem>>): List<XxtCourseItem> =
        mergePages(pages, XxtCourseItem::courseId, ::courseFingerprint, ::courseRichness) { it.toJson() }
            .sortedWith(courseOrder())

    fun mergeCourses(vararg pages: List<XxtCourseItem>): List<XxtCourseItem> = mergeCourses(pages.toList())

    // ─── 排序 ─────────────────────────────────────────────────────────

    /**
     * 作业按 deadline 升序（无 deadline 排最后）。
     */
    fun sortWorks(items: List<XxtWorkItem>): List<XxtWorkItem> = items.sortedWith(workOrder())

    /**
     * 考试按开始时间升序（无时间排最后）。
     */
    fun sortExams(items: List<XxtExamItem>): List<XxtExamItem> = items.sortedWith(examOrder())

    /**
     * 通知按时间降序（最新优先）。
     */
    fun sortNotices(items: List<XxtNoticeItem>): List<XxtNoticeItem> = items.sortedWith(noticeOrder())

    // ─── 按时间分桶 ────────────────────────────────────────────────────

    /**
     * 将作业按距当前时间的远近分桶。
     *
     * - [XxtWorkBuckets.todayOrSoon]：deadline 在当前时刻起 24 小时内
     * - [XxtWorkBuckets.thisWeek]：24h 之后、本周内
     * - [XxtWorkBuckets.later]：本周之后（或无 deadline）
     * - [XxtWorkBuckets.expired]：已过期或 status == EXPIRED
     */
    fun bucketWorks(
        items: List<XxtWorkItem>,
        nowMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): XxtWorkBuckets {
        // The dueSoon window ends exactly 24 hours after now and includes that moment. With now =
        // 0, a deadline of 86,400,000 still counts as dueSoon.
        val soonEnd = nowMillis + DUE_SOON_MILLIS
        // Deadlines must be strictly before weekEnd. If weekEnd falls before soonEnd, for example
        // late on the last day of the week, nothing reaches thisWeek.
        val weekEnd = XxtTime.endOfWeek(nowMillis, zone)
        val todayOrSoon = mutableListOf<XxtWorkItem>()
        val thisWeek = mutableListOf<XxtWorkItem>()
        val later = mutableListOf<XxtWorkItem>()
        val expired = mutableListOf<XxtWorkItem>()

        // The items are sorted first, so each bucket list comes out in ascending deadline order.
        sortWorks(items).forEach { work ->
            val deadline = work.deadlineAtMillis
            when {
                // The status check runs before any deadline test, so an EXPIRED item with a future
                // deadline still goes to expired.
                work.status == XxtWorkStatus.EXPIRED -> expired.add(work)
                // A deadline equal to now already counts as expired.
                deadline != null && deadline <= nowMillis -> expired.add(work)
                // This null check comes after the expiry checks, so an undated item lands in later
                // only when its status is not EXPIRED.
                deadline == null -> later.add(work)
                deadline <= soonEnd -> todayOrSoon.add(work)
                deadline < weekEnd -> thisWeek.add(work)
                else -> later.add(work)
            }
        }

        // The later list is passed as the earlier field.
        return XxtWorkBuckets(
            dueSoon = todayOrSoon,
            thisWeek = thisWeek,
            earlier = later,
            expired = expired,
        )
    }

    // ─── 未完成数量 ───────────────────────────────────────────────────

    /**
     * 按课程统计作业完成状况。
     *
     * - NOT_STARTED / UNKNOWN → pending
     * - SUBMITTED / GRADED → done
     * - EXPIRED → expired
     */
    fun countWorksByCourse(items: List<XxtWorkItem>): List<XxtCourseCount> {
        // A LinkedHashMap keeps the first-seen course order. The final sort fully reorders the
        // rows, because course names are unique keys.
        val counts = linkedMapOf<String, IntArray>() // [total, pending, done, expired]
        items.forEach { item ->
            val key = item.courseName.ifBlank { UNCATEGORIZED }
            // The first item of a course creates a zeroed array of four counters. Every later item
            // of that course adds to the same array.
            val arr = counts.getOrPut(key) { IntArray(4) }
            arr[0]++
            when (item.status) {
                XxtWorkStatus.NOT_STARTED, XxtWorkStatus.UNKNOWN -> arr[1]++
                XxtWorkStatus.SUBMITTED, XxtWorkStatus.GRADED -> arr[2]++
                XxtWorkStatus.EXPIRED -> arr[3]++
            }
        }
        return counts.map { (courseName, arr) ->
            XxtCourseCount(courseName, arr[0], arr[1], arr[2], arr[3])
        }.sortedWith(countOrder())
    }

    /**
     * 按课程统计考试参加状况。
     *
     * - NOT_STARTED / ONGOING / UNKNOWN → pending
     * - FINISHED → done
     */
    fun countExamsByCourse(items: List<XxtExamItem>): List<XxtCourseCount> {
        // Only the first three slots are ever incremented here, so exam rows always report expired
        // as 0.
        val counts = linkedMapOf<String, IntArray>() // [total, pending, done, expired]
        items.forEach { item ->
            val key = item.courseName.ifBlank { UNCATEGORIZED }
            val arr = counts.getOrPut(key) { IntArray(4) }
            arr[0]++
            when (item.status) {
                // ONGOING counts as pending, so an exam in progress is not treated as done.
                XxtExamStatus.NOT_STARTED, XxtExamStatus.ONGOING, XxtExamStatus.UNKNOWN -> arr[1]++
                XxtExamStatus.FINISHED -> arr[2]++
            }
        }
        return counts.map { (courseName, arr) ->
            XxtCourseCount(courseName, arr[0], arr[1], arr[2], arr[3])
        }.sortedWith(countOrder())
    }

    // ─── 今日待办摘要 ─────────────────────────────────────────────────

    /**
     * 生成今日待办摘要。
     *
     * 统计今日（00:00 ~ 次日 00:00）未提交的作业 + 尚未完成的考试：
     * - "今日待办：作业 2 项 · 考试 1 场"
     * - 或 "今日待办：作业 3 项"（无考试时省略考试部分）
     * - 或 "今日待办：无"（当日既无作业也无考试时）
     */
    fun todayTodoSummary(
        works: List<XxtWorkItem>,
        exams: List<XxtExamItem>,
        nowMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Today is the half-open range [todayStart, todayEnd). An item due exactly at todayEnd
        // belongs to tomorrow.
        val todayStart = XxtTime.startOfDay(nowMillis, zone)
        val todayEnd = XxtTime.startOfNextDay(nowMillis, zone)

        // Items without a deadline are skipped. Only NOT_STARTED and UNKNOWN work counts, so
        // SUBMITTED, GRADED and EXPIRED items due today are left out.
        val workCount = works.count { item ->
            val deadline = item.deadlineAtMillis ?: return@count false
            (deadline in todayStart until todayEnd) &&
                (item.status == XxtWorkStatus.NOT_STARTED || item.status == XxtWorkStatus.UNKNOWN)
        }

        // Exams are matched on their start time. Any status except FINISHED counts, so ongoing
        // exams are included.
        val examCount = exams.count { item ->
            val start = item.startAtMillis ?: return@count false
            (start in todayStart until todayEnd) && item.status != XxtExamStatus.FINISHED
        }

        // Each part appears only when its count is above zero. With two works and no exams, the
        // result omits the exam part.
        val parts = mutableListOf<String>()
        if (workCount > 0) parts.add("作业 $workCount 项")
        if (examCount > 0) parts.add("考试 $examCount 场")

        return if (parts.isEmpty()) {
            "今日待办：无"
        } else {
            "今日待办：${parts.joinToString(" · ")}"
        }
    }

    /**
     * 从作业列表快速生成今日待办摘要（无考试数据）。
     *
     * 等同于 `todayTodoSummary(works, emptyList(), nowMillis, zone)`。
     */
    fun todayTodoSummary(
        works: List<XxtWorkItem>,
        nowMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = todayTodoSummary(works, emptyList(), nowMillis, zone)

    // ─── 内部：泛型去重核心 ────────────────────────────────────────────

    /**
     * 泛型跨分页去重。
     *
     * 1. 有 ID 时：按 ID 去重，同一 id 保留更丰富的版本。
     * 2. 无 ID 时：按字段指纹去重，保留更丰富的版本。
     *
     * 输出顺序为各 key 首次出现的顺序，由调用方再排序。
     */
    private fun <T> mergePages(
        pages: List<List<T>>,
        idOf: (T) -> String,
        fingerprintOf: (T) -> String,
        score: (T) -> Int,
        signature: (T) -> String,
    ): List<T> {
        // If a key is replaced, it keeps its original insertion position. The output order is
        // therefore the first time each key appeared, whichever copy wins.
        val byKey = linkedMapOf<String, T>()
        pages.forEach { page ->
            page.forEach { item ->
                val id = idOf(item).trim()
                // The "id:" and "fp:" prefixes keep an id from ever matching a fingerprint key. An
                // id made only of whitespace trims to empty and falls back to the fingerprint.
                val key = if (id.isNotEmpty()) "id:$id" else "fp:${fingerprintOf(item)}"
                val existing = byKey[key]
                // The first item seen for a key is always stored. Later items replace it only when
                // isBetter says so.
                if (existing == null || isBetter(item, existing, score, signature)) {
                    byKey[key] = item
                }
            }
        }
        return byKey.values.toList()
    }

    private fun <T> isBetter(
        candidate: T,
        existing: T,
        score: (T) -> Int,
        signature: (T) -> String,
    ): Boolean {
        // A higher richness score wins outright, for example 5 over 3.
        val cs = score(candidate)
        val es = score(existing)
        if (cs != es) return cs > es
        // On equal scores, the copy with the lexicographically smaller signature wins, so the kept
        // copy does not depend on page order. If the signatures are also equal, the existing copy
        // stays.
        return signature(candidate) < signature(existing)
    }

    // ─── 字段指纹（无 ID 时去重用） ────────────────────────────────────

    internal fun workFingerprint(item: XxtWorkItem): String =
        listOf(item.title, item.courseName, item.deadlineAtMillis?.toString().orEmpty(), item.status.name)
            .joinToString("\u0000")

    /**
     * Exam fingerprints leave out status, so copies that differ only in status collapse into one,
     * and the richer copy is kept.
     */
    internal fun examFingerprint(item: XxtExamItem): String =
        listOf(item.title, item.courseName, item.startAtMillis?.toString().orEmpty())
            .joinToString("\u0000")

    /**
     * Notice identity without an id rests on title, body and creation time.
     */
    internal fun noticeFingerprint(item: XxtNoticeItem): String =
        listOf(item.title, item.body, item.createdAtMillis?.toString().orEmpty())
            .joinToString("\u0000")

    /**
     * Course fingerprints leave out term, so the same name, teacher and class in different terms
     * share a key.
     */
    internal fun courseFingerprint(item: XxtCourseItem): String =
        listOf(item.name, item.teacher, item.className).joinToString("\u0000")

    // ─── 丰富度评分 ────────────────────────────────────────────────────

    internal fun workRichness(item: XxtWorkItem): Int {
        // Each filled-in field adds one point. Each non-null value in raw adds one more, so copies
        // carrying more raw data outrank sparser ones.
        var score = 0
        if (item.title.isNotBlank()) score++
        if (item.courseName.isNotBlank()) score++
        if (item.teacher.isNotBlank()) score++
        if (item.deadlineAtMillis != null) score++
        if (item.status != XxtWorkStatus.UNKNOWN) score++
        if (item.score != null) score++
        if (item.submitCount > 0) score++
        if (item.attachments.isNotEmpty()) score++
        score += item.raw.values.count { it != null }
        return score
    }

    /**
     * This follows the same scoring scheme as workRichness, applied to the exam fields.
     */
    internal fun examRichness(item: XxtExamItem): Int {
        var score = 0
        if (item.title.isNotBlank()) score++
        if (item.courseName.isNotBlank()) score++
        if (item.startAtMillis != null) score++
        if (item.endAtMillis != null) score++
        if (item.durationMinutes > 0) score++
        if (item.status != XxtExamStatus.UNKNOWN) score++
        if (item.location.isNotBlank()) score++
        score += item.raw.values.count { it != null }
        return score
    }

    /**
     * The unconditional increment adds the same point to every notice, so it never changes which
     * copy wins.
     */
    internal fun noticeRichness(item: XxtNoticeItem): Int {
        var score = 0
        if (item.type.isNotBlank()) score++
        if (item.title.isNotBlank()) score++
        if (item.body.isNotBlank()) score++
        if (item.createdAtMillis != null) score++
        score++
        if (!item.courseName.isNullOrBlank()) score++
        if (!item.actionUrl.isNullOrBlank()) score++
        score += item.raw.values.count { it != null }
        return score
    }

    /**
     * Term counts toward richness here, even though it is not part of the course fingerprint.
     */
    internal fun courseRichness(item: XxtCourseItem): Int {
        var score = 0
        if (item.name.isNotBlank()) score++
        if (item.teacher.isNotBlank()) score++
        if (item.className.isNotBlank()) score++
        if (item.term.isNotBlank()) score++
        score += item.raw.values.count { it != null }
        return score
    }

    // ─── 排序比较器 ────────────────────────────────────────────────────

    private fun workOrder(): Comparator<XxtWorkItem> = compareBy<XxtWorkItem> {
        // A missing deadline maps to Long.MAX_VALUE, which puts undated work last. The id and JSON
        // tie-breakers make the order total and repeatable.
        it.deadlineAtMillis ?: Long.MAX_VALUE
    }.thenBy { it.id }.thenBy { it.toJson() }

    /**
     * Exams without a start time sort last, in the same way as undated work.
     */
    private fun examOrder(): Comparator<XxtExamItem> = compareBy<XxtExamItem> {
        it.startAtMillis ?: Long.MAX_VALUE
    }.thenBy { it.id }.thenBy { it.toJson() }

    /**
     * Sorting is descending, so a missing creation time is mapped to Long.MIN_VALUE to place
     * undated notices at the end.
     */
    private fun noticeOrder(): Comparator<XxtNoticeItem> = compareByDescending<XxtNoticeItem> {
        it.createdAtMillis ?: Long.MIN_VALUE
    }.thenBy { it.id }.thenBy { it.toJson() }

    /**
     * courseId is compared as a string, so "10" sorts before "9".
     */
    private fun courseOrder(): Comparator<XxtCourseItem> = compareBy<XxtCourseItem> {
        it.courseId
    }.thenBy { it.name }.thenBy { it.toJson() }

    /**
     * Courses with the most items come first. Equal totals fall back to alphabetical course name.
     */
    private fun countOrder(): Comparator<XxtCourseCount> = compareByDescending<XxtCourseCount> {
        it.total
    }.thenBy { it.courseName }
}
