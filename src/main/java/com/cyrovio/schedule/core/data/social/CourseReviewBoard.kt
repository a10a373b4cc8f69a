/*
 * Holds an immutable board of course reviews for one viewer at a fixed time. It derives filtered
 * lists, display cards, and per-course and overall summaries from that board. Reads start at
 * visibleReviews, which applies the status, block-list and ReviewFilter conditions. sortedReviews
 * orders that result, and cards/card turn it into display models with masked text and relative
 * times. summary aggregates only VISIBLE, unblocked reviews, and courseSummaries, teacherSummaries
 * and stats build on it. Each write returns a ReviewMutation holding either this board with
 * ok=false, or a new board built from a mapped copy of the list with the same viewer, time, block
 * set and filter.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 课程评论板纯领域模型。
 *
 * - 所有写操作（发布、点赞、举报、折叠、删除）都返回带反馈文案的新板，原板保持不变；
 * - 被折叠的评价在过滤条件包含折叠项时仍可见。
 */
class CourseReviewBoard(
    reviews: List<CourseReview>,
    val viewerId: String,
    val now: LocalDateTime,
    blockedAuthors: Set<String> = emptySet(),
    val wordFilter: SensitiveWordFilter = SensitiveWordFilter(),
) {
    /**
     * Keeps only the first review for each id, so byId and the id-based updates see at most one
     * match. For input ids a, b, a, the second a is dropped.
     */
    val reviews: List<CourseReview> = reviews.distinctBy { it.id }
    /**
     * Blocked authors are hidden by visibleReviews and summary, but courses, teachers, stats and
     * topTags still count them, since those only drop REMOVED reviews.
     */
    val blockedAuthors: Set<String> = blockedAuthors

    /**
     * Linear scan that returns null for an unknown id. like, report, setFolded and remove turn
     * that null into a failed mutation.
     */
    fun byId(id: String): CourseReview? = reviews.firstOrNull { it.id == id }

    /** 全部出现过的课程名，已剔除删除项。 */
    fun courses(): List<String> = reviews
        .filter { it.status != ReviewStatus.REMOVED }
        .map { it.courseName }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    /**
     * Same rules as courses: drops REMOVED reviews and blank names, merges duplicates and sorts by
     * natural string order.
     */
    fun teachers(): List<String> = reviews
        .filter { it.status != ReviewStatus.REMOVED }
        .map { it.teacher }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    /**
     * Matches the first review with this name whatever its status, so a REMOVED review can still
     * supply the id. If two ids share a name, the earlier one in the list wins.
     */
    fun courseIdOf(courseName: String): String? =
        reviews.firstOrNull { it.courseName == courseName }?.courseId

    /**
     * All conditions are ANDed, and a null or false ReviewFilter field switches its condition off.
     * REMOVED reviews never appear, and FOLDED ones appear only with includeFolded.
     */
    fun visibleReviews(filter: ReviewFilter = ReviewFilter()): List<CourseReview> {
        // Trimmed and lowercased once. A blank keyword becomes empty, which disables the text
        // search.
        val keyword = filter.keyword.trim().lowercase()
        // The minOverall check subtracts 0.0001, so an overall a hair below the threshold from
        // floating-point rounding still passes.
        return reviews.asSequence()
            .filter { it.status != ReviewStatus.REMOVED }
            .filter { filter.includeFolded || it.status == ReviewStatus.VISIBLE }
            .filter { it.authorId !in blockedAuthors }
            .filter { filter.courseId == null || it.courseId == filter.courseId }
            .filter { filter.teacher == null || it.teacher == filter.teacher }
            .filter { filter.semester == null || it.semester == filter.semester }
            .filter { it.overall >= filter.minOverall - 0.0001 }
            .filter { !filter.onlyAnonymous || it.anonymous }
            .filter { !filter.onlyWithText || it.body.isNotBlank() }
            .filter { !filter.onlyRecommended || it.wouldRecommend }
            .filter { !filter.onlyMine || it.authorId == viewerId }
            .filter { filter.tag == null || it.tags.any { tag -> tag.equals(filter.tag, ignoreCase = true) } }
            .filter {
                // Case-insensitive substring match over course name, teacher, body, semester and
                // the tags joined with spaces. Because of the join, the keyword "a b" matches tags
                // [a, b].
                keyword.isEmpty() || listOf(
                    it.courseName, it.teacher, it.body, it.tags.joinToString(" "), it.semester
                ).any { field -> field.lowercase().contains(keyword) }
            }
            .toList()
    }

    /**
     * Each branch re-runs visibleReviews and then sorts the result.
     */
    fun sortedReviews(filter: ReviewFilter = ReviewFilter(), sort: ReviewSort = ReviewSort.HELPFUL): List<CourseReview> {
        return when (sort) {
            // Scores each review by helpfulScore at the board's now. On ties, the newer createdAt
            // comes first.
            ReviewSort.HELPFUL -> visibleReviews(filter).sortedWith(
                compareByDescending<CourseReview> { it.helpfulScore(now) }.thenByDescending { it.createdAt },
            )

            ReviewSort.NEWEST -> visibleReviews(filter).sortedByDescending { it.createdAt }
            ReviewSort.HIGHEST -> visibleReviews(filter).sortedWith(
                compareByDescending<CourseReview> { it.overall }.thenByDescending { it.createdAt },
            )

            // Ascending by overall, but ties still put the newest review first.
            ReviewSort.LOWEST -> visibleReviews(filter).sortedWith(
                compareBy<CourseReview> { it.overall }.thenByDescending { it.createdAt },
            )

            // Orders by the controversy value below, and ties go to the review with more reports.
            ReviewSort.CONTROVERSIAL -> visibleReviews(filter).sortedWith(
                compareByDescending<CourseReview> { controversy(it) }.thenByDescending { it.reportCount },
            )
        }
    }

    /** 列表用卡片；正文截断并敏感词打码。 */
    fun cards(
        filter: ReviewFilter = ReviewFilter(),
        sort: ReviewSort = ReviewSort.HELPFUL,
        limit: Int = 50,
    ): List<ReviewCard> = sortedReviews(filter, sort)
        .take(limit.coerceAtLeast(0))
        .map { card(it) }

    /**
     * Runs the body through wordFilter.scan on every display, not only when it was posted. masked
     * is true only for anonymous reviews written by someone other than the viewer.
     */
    fun card(review: CourseReview): ReviewCard {
        val safeBody = wordFilter.scan(review.body).text
        val authorLabel = authorLabel(review)
        val isMine = review.authorId == viewerId
        return ReviewCard(
            reviewId = review.id,
            courseId = review.courseId,
            courseName = review.courseName,
            teacher = review.teacher,
            authorLabel = authorLabel,
            masked = review.anonymous && !isMine,
            anonymous = review.anonymous,
            semester = review.semester,
            overall = review.overall,
            overallText = "%.1f".format(review.overall),
            scores = review.scores,
            body = safeBody,
            excerpt = run {
                // A hit is detected by comparing the scanned body with the raw body, not by
                // inspecting the scan's hit list.
                val ex = review.excerpt()
                // body 被打码时，excerpt 也同步走一道过滤
                if (safeBody != review.body) wordFilter.scan(ex).text else ex
            },
            tags = review.tags,
            createdAtText = timeText(review.createdAt),
            likes = review.likes,
            likedByMe = review.likedByMe,
            reportCount = review.reportCount,
            folded = review.folded,
            wouldRecommend = review.wouldRecommend,
            verified = review.verified,
            canReport = !isMine && review.status == ReviewStatus.VISIBLE,
            canEdit = isMine,
            attendanceLabel = review.attendance.label,
            difficultyLabel = when {
                // Zero or less means no difficulty was given. Boundaries fall upward: 2.5 is 适中,
                // 3.5 is 偏难, and 4.5 and above is 很难.
                review.difficulty <= 0.0 -> "难度未知"
                review.difficulty < 2.5 -> "较轻松"
                review.difficulty < 3.5 -> "适中"
                review.difficulty < 4.5 -> "偏难"
                else -> "很难"
            },
        )
    }

    /**
     * A null courseId summarises every course. Only VISIBLE, unblocked reviews enter the averages,
     * and FOLDED ones are counted separately.
     */
    fun summary(courseId: String? = null): ReviewSummary {
        val scope = reviews.filter {
            it.status == ReviewStatus.VISIBLE && it.authorId !in blockedAuthors &&
                (courseId == null || it.courseId == courseId)
        }
        val foldedCount = reviews.count {
            it.status == ReviewStatus.FOLDED && it.authorId !in blockedAuthors &&
                (courseId == null || it.courseId == courseId)
        }
        // With a courseId, the name comes from the first review with that id, even a REMOVED or
        // blocked one. Without a courseId, it is the most frequent name in scope. If neither
        // yields a name, the headline is 全部课程.
        val headline = courseId?.let { id -> reviews.firstOrNull { it.courseId == id }?.courseName }
            ?: scope.groupingBy { it.courseName }.eachCount().maxByOrNull { it.value }?.key
            ?: "全部课程"

        // A dimension appears only if at least one review in scope rated it. Null stars are
        // skipped rather than counted as zero.
        val dimensionAvg: Map<ReviewDimension, Double> = ReviewDimension.entries.mapNotNull { dim ->
            val values = scope.mapNotNull { it.starsOf(dim) }
            if (values.isEmpty()) null else dim to values.average()
        }.toMap()

        // Overall is rounded half up and then clamped, so 3.5 lands on 4 and 0.3 lands on 1.
        val histogram = (1..5).associateWith { star ->
            scope.count { it.overall.roundToInt().coerceIn(1, 5) == star }
        }
        // Integer percentage that truncates: 2 of 3 gives 200 / 3 = 66.
        val recommend = if (scope.isEmpty()) 0 else scope.count { it.wouldRecommend } * 100 / scope.size

        // Keeps the eight most used tags by count, with ties broken alphabetically.
        val topTags = scope.flatMap { it.tags }
            .filter { it.isNotBlank() }
            .groupingBy { it }.eachCount()
            .toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .take(8)

        // Reviews with a blank teacher are grouped under 未填写教师. Buckets are then ordered by review
        // count, highest first.
        val teacherBuckets = scope.groupBy { it.teacher.ifBlank { "未填写教师" } }
        val teachers = teacherBuckets.map { (name, list) ->
            TeacherSummary(
                teacher = name,
                reviewCount = list.size,
                overall = list.map { it.overall }.average(),
                recommendRate = if (list.isEmpty()) 0 else list.count { it.wouldRecommend } * 100 / list.size,
            )
        }.sortedByDescending { it.reviewCount }

        // An empty scope yields overall 0.0, recommendRate 0 and a null latestAt. A null courseId
        // is stored as an empty string.
        return ReviewSummary(
            courseId = courseId ?: "",
            courseName = headline,
            reviewCount = scope.size,
            overall = if (scope.isEmpty()) 0.0 else scope.map { it.overall }.average(),
            recommendRate = recommend,
            dimensionAverages = dimensionAvg,
            distribution = histogram,
            topTags = topTags,
            teachers = teachers,
            foldedCount = foldedCount,
            latestAt = scope.map { it.createdAt }.maxOrNull(),
        )
    }

    /** 按课程汇总，按综合评分、再按评价数降序排列。 */
    fun courseSummaries(): List<ReviewSummary> = reviews
        .filter { it.status != ReviewStatus.REMOVED }
        .map { it.courseId to it.courseName }
        .distinctBy { it.first }
        .map { (courseId, _) -> summary(courseId) }
        .filter { it.reviewCount > 0 }
        .sortedWith(compareByDescending<ReviewSummary> { it.overall }.thenByDescending { it.reviewCount })

    /**
     * Builds the whole summary for the course and keeps only its teacher list.
     */
    fun teacherSummaries(courseId: String): List<TeacherSummary> =
        summary(courseId).teachers

    /**
     * Counts cover every non-REMOVED review, including folded and blocked ones. Averages use only
     * VISIBLE reviews, and topCourse is the highest-overall entry of courseSummaries.
     */
    fun stats(): ReviewStats {
        val active = reviews.filter { it.status != ReviewStatus.REMOVED }
        val visible = active.filter { it.status == ReviewStatus.VISIBLE }
        val top = courseSummaries().firstOrNull()
        return ReviewStats(
            total = active.size,
            visible = visible.size,
            folded = active.count { it.status == ReviewStatus.FOLDED },
            anonymous = active.count { it.anonymous },
            courses = active.map { it.courseId }.distinct().size,
            averageOverall = if (visible.isEmpty()) 0.0 else visible.map { it.overall }.average(),
            recommendRate = if (visible.isEmpty()) 0 else visible.count { it.wouldRecommend } * 100 / visible.size,
            pendingReports = active.sumOf { it.reportCount },
            topCourse = top?.courseName,
        )
    }

    /**
     * Unlike the tags in summary, this counts folded reviews and blocked authors too. A negative
     * limit becomes 0.
     */
    fun topTags(limit: Int = 10): List<Pair<String, Int>> = reviews
        .filter { it.status != ReviewStatus.REMOVED }
        .flatMap { it.tags }
        .filter { it.isNotBlank() }
        .groupingBy { it }.eachCount()
        .toList()
        .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
        .take(limit.coerceAtLeast(0))

    /** 发布评价：自动归一化、敏感词打码、防同课同学期重复评价。 */
    fun addReview(
        courseId: String,
        courseName: String,
        teacher: String,
        scores: List<ReviewScore>,
        body: String,
        tags: List<String> = emptyList(),
        semester: String = "",
        anonymous: Boolean = true,
        wouldRecommend: Boolean = false,
        verified: Boolean = false,
        attendance: AttendanceFrequency = AttendanceFrequency.OFTEN,
        reviewId: String = "review-$courseId-$viewerId-${now.toEpochSecond(ZoneOffset.UTC)}-${reviews.count { it.courseId == courseId && it.authorId == viewerId }}",
    ): ReviewMutation {
        // Checks run in order and the first failure returns this board unchanged. The default
        // reviewId joins courseId, viewer, now's UTC epoch seconds and the viewer's existing
        // review count for that course, e.g. review-c1-u1-1700000000-0 for a first review.
        if (courseId.isBlank() || courseName.isBlank()) {
            return ReviewMutation(this, false, "课程信息不完整")
        }
        // distinctBy runs before the validity filter, so only the first score given for a
        // dimension is ever considered.
        val cleanedScores = scores.distinctBy { it.dimension }.filter { it.valid }
        if (cleanedScores.size < MIN_DIMENSIONS) {
            return ReviewMutation(this, false, "至少填写 $MIN_DIMENSIONS 个评分维度")
        }
        // Length limits apply to the trimmed text in UTF-16 chars and are checked before masking.
        val body2 = body.trim()
        if (body2.length < MIN_BODY) {
            return ReviewMutation(this, false, "评价至少 $MIN_BODY 个字")
        }
        if (body2.length > MAX_BODY) {
            return ReviewMutation(this, false, "评价最多 $MAX_BODY 个字")
        }
        // A match needs the same course, the same author, and semesters equal after trimming and
        // ignoring case. A FOLDED review still blocks a new one, while a REMOVED review does not.
        val duplicate = reviews.any { review ->
            review.courseId == courseId &&
                review.authorId == viewerId &&
                review.semester.trim().equals(semester.trim(), ignoreCase = true) &&
                review.status != ReviewStatus.REMOVED
        }
        if (duplicate) {
            return ReviewMutation(this, false, "这门课本学期已经评价过了")
        }
        // 敏感词过滤：命中屏蔽内容则拒绝发布，否则保存打码后的正文
        val filtered = wordFilter.scan(body2)
        if (filtered.blocked) {
            return ReviewMutation(this, false, "评价包含不允许的内容")
        }
        // Tags are trimmed, emptied ones dropped, duplicates merged and at most six kept. Scores
        // are stored in dimension declaration order.
        val review = CourseReview(
            id = reviewId,
            courseId = courseId,
            courseName = courseName,
            teacher = teacher.trim(),
            authorId = viewerId,
            authorName = "我",
            anonymous = anonymous,
            semester = semester.trim(),
            scores = cleanedScores.sortedBy { it.dimension.ordinal },
            body = filtered.text,
            tags = tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(6),
            createdAt = now,
            wouldRecommend = wouldRecommend,
            verified = verified,
            attendance = attendance,
        )
        // The constructor's distinctBy keeps the earlier review if an existing one already has
        // this id.
        val next = CourseReviewBoard(reviews + review, viewerId, now, blockedAuthors, wordFilter)
        val note = if (filtered.hits.isEmpty()) "评价已发布" else "评价已发布，敏感内容已屏蔽"
        return ReviewMutation(next, ok = true, message = note, reviewId = review.id)
    }

    /**
     * Toggles the viewer's like and never lets the count go below zero. The message reflects the
     * state before the toggle.
     */
    fun like(reviewId: String): ReviewMutation {
        val review = byId(reviewId) ?: return ReviewMutation(this, false, "评价不存在")
        if (review.status == ReviewStatus.REMOVED) {
            return ReviewMutation(this, false, "评价已删除")
        }
        val updated = reviews.map { candidate ->
            if (candidate.id != reviewId) candidate
            else candidate.copy(
                likes = if (candidate.likedByMe) max(0, candidate.likes - 1) else candidate.likes + 1,
                likedByMe = !candidate.likedByMe,
            )
        }
        return ReviewMutation(
            CourseReviewBoard(updated, viewerId, now, blockedAuthors, wordFilter),
            ok = true,
            message = if (review.likedByMe) "已取消点赞" else "已点赞",
            reviewId = reviewId,
        )
    }

    /**
     * Checks in order: unknown id, own review, removed review, then an existing report by this
     * viewer. The note is masked before it is stored.
     */
    fun report(reviewId: String, reason: ReportReason, note: String = ""): ReviewMutation {
        val review = byId(reviewId) ?: return ReviewMutation(this, false, "评价不存在")
        if (review.authorId == viewerId) {
            return ReviewMutation(this, false, "不能举报自己的评价")
        }
        if (review.status == ReviewStatus.REMOVED) {
            return ReviewMutation(this, false, "评价已删除")
        }
        if (review.reports.any { it.reporterId == viewerId }) {
            return ReviewMutation(this, false, "你已经举报过了")
        }
        val report = ReviewReport(viewerId, reason, wordFilter.scan(note.trim()).text, now)
        val updated = reviews.map { candidate ->
            if (candidate.id != reviewId) candidate
            else {
                val nextReports = candidate.reports + report
                candidate.copy(
                    reports = nextReports,
                    status = if (nextReports.size >= FOLD_THRESHOLD && candidate.status == ReviewStatus.VISIBLE) {
                        ReviewStatus.FOLDED
                    } else candidate.status,
                )
            }
        }
        val newReview = updated.first { it.id == reviewId }
        // The first branch fires only on a transition into FOLDED. An already folded review that
        // reaches the threshold gets the plain 举报已提交.
        val feedback = when {
            newReview.status == ReviewStatus.FOLDED && review.status != ReviewStatus.FOLDED ->
                "举报已提交，评论达到阈值已折叠"

            review.reports.size + 1 >= FOLD_THRESHOLD -> "举报已提交"
            else -> "举报已提交，感谢反馈"
        }
        return ReviewMutation(
            CourseReviewBoard(updated, viewerId, now, blockedAuthors, wordFilter),
            ok = true,
            message = feedback,
            reviewId = reviewId,
        )
    }

    /** 把评价折叠或恢复展示。 */
    fun setFolded(reviewId: String, folded: Boolean): ReviewMutation {
        // Applies to any non-REMOVED review without checking authorship. Setting the status a
        // review already has still returns ok.
        val review = byId(reviewId) ?: return ReviewMutation(this, false, "评价不存在")
        if (review.status == ReviewStatus.REMOVED) {
            return ReviewMutation(this, false, "评价已删除")
        }
        val target = if (folded) ReviewStatus.FOLDED else ReviewStatus.VISIBLE
        val updated = reviews.map { candidate ->
            if (candidate.id != reviewId) candidate
            else candidate.copy(status = target)
        }
        return ReviewMutation(
            CourseReviewBoard(updated, viewerId, now, blockedAuthors, wordFilter),
            ok = true,
            message = if (folded) "已折叠" else "已恢复展示",
            reviewId = reviewId,
        )
    }

    /**
     * Soft delete that only changes the status. Removing an already removed review still succeeds,
     * with a different message.
     */
    fun remove(reviewId: String): ReviewMutation {
        val review = byId(reviewId) ?: return ReviewMutation(this, false, "评价不存在")
        val updated = reviews.map {
            if (it.id != reviewId) it else it.copy(status = ReviewStatus.REMOVED)
        }
        return ReviewMutation(
            CourseReviewBoard(updated, viewerId, now, blockedAuthors, wordFilter),
            ok = true,
            message = if (review.status == ReviewStatus.REMOVED) "评价已是删除状态" else "评价已删除",
            reviewId = reviewId,
        )
    }

    /**
     * Returns a board directly rather than a mutation. Adding or removing an author who is already
     * in that state leaves the set unchanged.
     */
    fun withBlocked(authorId: String, blocked: Boolean = true): CourseReviewBoard {
        val nextBlocked = if (blocked) blockedAuthors + authorId else blockedAuthors - authorId
        return CourseReviewBoard(reviews, viewerId, now, nextBlocked, wordFilter)
    }

    /**
     * The viewer's own reviews are labelled 我 in either case. Other anonymous authors get
     * SocialAnonymizer.alias, scoped per course and with 匿名同学 as the last argument. Named authors
     * fall back to 同学 when the name is blank.
     */
    fun authorLabel(review: CourseReview): String = when {
        review.authorId == viewerId -> if (review.anonymous) "我（匿名）" else "我"
        review.anonymous -> SocialAnonymizer.alias(viewerId, review.authorId, "review:${review.courseId}", "匿名同学")
        else -> review.authorName.ifBlank { "同学" }
    }

    /* ---------------------- 查询工具 ---------------------- */

    private fun controversy(review: CourseReview): Double {
        // Example: 1 report, stars ranging from 1 to 5, overall 4.2 gives 2 + 4 + 0.5 − 0.12 =
        // 6.38.
        val values = ReviewDimension.entries.mapNotNull { it.starsOf(review) }
        val spread = if (values.isEmpty()) 0.0 else (values.max() - values.min()).toDouble()
        val distance = abs(review.overall - 3.0)
        return review.reportCount * 2.0 + spread + (if (review.overall >= 4.0 || review.overall <= 2.0) 0.5 else 0.0) - distance * 0.1
    }

    /**
     * Lets the dimension list call starsOf from the dimension side.
     */
    private fun ReviewDimension.starsOf(review: CourseReview): Int? =
        review.starsOf(this)

    /**
     * Times after now show as 刚刚. For example, 150 minutes gives 2 小时前, and from 30 days on the
     * zero-padded date is shown.
     */
    private fun timeText(value: LocalDateTime): String {
        val minutes = ChronoUnit.MINUTES.between(value, now)
        return when {
            minutes < 0 -> "刚刚"
            minutes < 60 -> "$minutes 分钟前"
            minutes < 60L * 24 -> "${minutes / 60} 小时前"
            minutes < 60L * 24 * 30 -> "${minutes / (60L * 24)} 天前"
            else -> "${value.year}-${value.monthValue.toString().padStart(2, '0')}-${value.dayOfMonth.toString().padStart(2, '0')}"
        }
    }

    /**
     * Limits shared by addReview validation and the automatic folding in report.
     */
    companion object {
        const val MIN_DIMENSIONS = 3
        const val MIN_BODY = 10
        const val MAX_BODY = 1000
        const val FOLD_THRESHOLD = 3
    }
}
