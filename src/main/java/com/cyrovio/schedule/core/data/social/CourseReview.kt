/*
 * Holds one course review and derives its metrics on every read from the immutable fields, with
 * nothing cached. Overall averages the valid dimension scores by weight, difficulty averages the
 * raw workload and exam stars, and helpfulScore mixes likes, body length and verification with age
 * decay and a report penalty.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 一条课程点评及其派生指标（综合分、难度、有用度）。
 */
data class CourseReview(
    val id: String,
    val courseId: String,
    val courseName: String,
    val teacher: String,
    val authorId: String,
    val authorName: String,
    val anonymous: Boolean,
    val semester: String,
    val scores: List<ReviewScore>,
    val body: String,
    val tags: List<String> = emptyList(),
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime? = null,
    val likes: Int = 0,
    val likedByMe: Boolean = false,
    val reports: List<ReviewReport> = emptyList(),
    val status: ReviewStatus = ReviewStatus.VISIBLE,
    val wouldRecommend: Boolean = false,
    val verified: Boolean = false,
    val attendance: AttendanceFrequency = AttendanceFrequency.OFTEN,
) {
    /** 取某一维度的星级（未打分返回 null）。 */
    fun starsOf(dimension: ReviewDimension): Int? = scores.firstOrNull { it.dimension == dimension }?.stars

    /** 综合分 = 各有效维度归一化分的加权平均。 */
    val overall: Double
        get() {
            // Only valid scores count, and an empty set or a non-positive weight sum returns 0.0
            // instead of dividing by zero. For example, normalized 0.8 at weight 2 plus 0.5 at
            // weight 1 gives (1.6 + 0.5) / 3 = 0.7.
            val valid = scores.filter { it.valid }
            if (valid.isEmpty()) return 0.0
            val weightSum = valid.sumOf { it.dimension.weight }
            if (weightSum <= 0.0) return 0.0
            return valid.sumOf { it.dimension.normalized(it.stars) * it.dimension.weight } / weightSum
        }

    val starCount: Int get() = scores.count { it.valid }
    val reportCount: Int get() = reports.size
    val folded: Boolean get() = status == ReviewStatus.FOLDED
    val bodyLength: Int get() = body.length

    /** 难度 = 作业量+考核 的平均分。 */
    val difficulty: Double
        get() {
            // Uses raw stars, not normalized values, and ignores the valid flag. A missing
            // dimension is dropped, so exam 4 alone gives 4.0.
            val parts = listOfNotNull(starsOf(ReviewDimension.WORKLOAD), starsOf(ReviewDimension.EXAM))
            return if (parts.isEmpty()) 0.0 else parts.average()
        }

    /** 摘要（一行预览）。 */
    fun excerpt(limit: Int = 72): String {
        // Whitespace runs collapse to single spaces before the length check, and the appended
        // ellipsis can make the result one character longer than limit.
        val plain = body.replace(Regex("\\s+"), " ").trim()
        return if (plain.length <= limit) plain else plain.take(limit).trimEnd() + "…"
    }

    /** 有用度：点赞权重高、举报扣分、轻度时间衰减。 */
    fun helpfulScore(now: LocalDateTime): Double {
        // A createdAt later than now is clamped to 0 days.
        val days = ChronoUnit.DAYS.between(createdAt, now).coerceAtLeast(0L)
        // At 45 days the decay is 1 / (1 + 1) = 0.5.
        val decay = 1.0 / (1.0 + days / 45.0)
        val verifiedBonus = if (verified) 3.0 else 0.0
        val contentBonus = bodyLength / 80.0
        // Reports are subtracted after decay, so their penalty never fades. For example, 10 likes,
        // a 160-character body, verified, at 45 days gives (20 + 2 + 3) * 0.5 = 12.5.
        return (likes * 2.0 + contentBonus + verifiedBonus) * decay - reportCount * 1.5
    }
}
