/*
 * Takes a snapshot of study goals at one fixed moment and derives schedule, streak, reward and
 * risk figures from it. Each write method maps over the copied list and swaps in a copy of the
 * matching goal, so a new tracker must be built from the returned list before later queries see
 * the change. All date-based answers measure against the date of the constructor's now.
 * earnedPoints feeds the tier methods and totalPoints, and dashboard combines those with atRisk
 * and bestStreak.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/**
 * 目标追踪引擎。
 *
 * 它把同一个目标按时间“摊开”变成每天可力所能及的小动作，
 * 给出连续打卡（streak）、完成度、奖励点与等级进阶等反馈。
 *
 * 引擎本身不修改传入的目标，也不参与持久化；写操作都返回新的目标列表。
 */
class GoalTracker(goals: List<StudyGoal>, private val now: LocalDateTime) {

    /**
     * toList gives the tracker its own list, so later changes to the caller's list do not show
     * here, though the goal objects themselves are shared.
     */
    val items: List<StudyGoal> = goals.toList()

    // ---- 查询 ----

    fun byId(id: String): StudyGoal? = items.firstOrNull { it.id == id }

    /**
     * A goal still flagged active but already completed is left out, and so is an archived goal.
     */
    fun active(): List<StudyGoal> = items.filter { it.active && !it.isCompleted }

    fun completed(): List<StudyGoal> = items.filter { it.isCompleted }

    fun categories(): List<GoalCategory> = items.map { it.category }.distinct()

    // ---- 时间感 ----

    /** 距截至日还剩多少天（0 表示今日截止；负数表示已过期）。 */
    fun daysLeft(goal: StudyGoal): Long = ChronoUnit.DAYS.between(now.toLocalDate(), goal.dueDate)

    /** 距离总体截止还有多少天（与 [daysLeft] 相同）。 */
    fun totalDaysLeft(goal: StudyGoal): Long = daysLeft(goal)

    // ---- 写入 ----

    /**
     * 将进度计入目标（结果不低于 0）。只要 [delta] 为正，[date] 就会被记入 progressDays，
     * 哪怕 [delta] 很小，也算打卡成功。
     */
    fun addProgress(
        goalId: String,
        delta: Double,
        date: LocalDate = now.toLocalDate(),
    ): List<StudyGoal> = items.map { goal ->
        if (goal.id != goalId) goal else {
            // A negative delta can lower the value but not below zero, e.g. 3 + (-5) gives 0.
            // There is no upper cap, so the value may pass the target.
            val next = (goal.currentValue + delta).coerceAtLeast(0.0)
            // A zero or negative delta changes the value without recording the day.
            val newDays = if (delta > 0) goal.progressDays + date else goal.progressDays
            goal.copy(currentValue = next, progressDays = newDays)
        }
    }

    /**
     * 手动“打卡”：哪怕没有具体进度，也能把这天算作 streak 的一环。
     */
    fun checkIn(goalId: String, date: LocalDate = now.toLocalDate()): List<StudyGoal> =
        items.map { if (it.id != goalId) it else it.copy(progressDays = it.progressDays + date) }

    /** 直接设置当前值（覆盖），不影响 streak；用于手动校准。 */
    fun setCurrentValue(goalId: String, value: Double): List<StudyGoal> =
        items.map { if (it.id != goalId) it else it.copy(currentValue = value.coerceAtLeast(0.0)) }

    fun addMilestone(goalId: String, title: String, targetValue: Double, rewardPoints: Int = 10): List<StudyGoal> =
        items.map { goal ->
            if (goal.id != goalId) goal else {
                // The id comes from the current milestone count, e.g. goal "g1" with two
                // milestones gets "g1-m3".
                val m = StudyMilestone(
                    id = "${goal.id}-m${goal.milestones.size + 1}",
                    title = title,
                    targetValue = targetValue,
                    rewardPoints = rewardPoints,
                )
                goal.copy(milestones = goal.milestones + m)
            }
        }

    /**
     * Only the active flag is cleared. The goal stays in items and still counts toward total,
     * completed, points and bestStreak.
     */
    fun archive(goalId: String): List<StudyGoal> =
        items.map { if (it.id == goalId) it.copy(active = false) else it }

    // ---- 节奏 ----

    /** 从现在到截止，为了达成目标，每天需要推进多少数值。 */
    fun pace(goal: StudyGoal): Double {
        val days = daysLeft(goal)
        // On the due day or after it, the whole remaining amount is the daily need, which also
        // avoids dividing by zero.
        if (days <= 0) return goal.remaining()
        // E.g. 30 remaining with 10 days left gives 3 per day.
        return goal.remaining() / days.toDouble()
    }

    /** 面向用户的节奏提示（中文）。 */
    fun paceText(goal: StudyGoal): String {
        val days = daysLeft(goal)
        // Overdue is checked first, so pace's zero-day branch is only reached for today's
        // deadline.
        if (days < 0) return "已过期"
        if (days == 0L) return "今天截止，还差 ${formatValue(goal.remaining())} ${goal.unit}"
        val p = pace(goal)
        return "还剩 $days 天，每天需推进 ${formatValue(p)} ${goal.unit}"
    }

    // ---- 连续性（streak） ----

    /** 当前连续打卡天数，截止到今天（今天未打卡时截止到昨天）。 */
    fun streak(goalId: String): Int {
        val g = byId(goalId) ?: return 0
        if (g.progressDays.isEmpty()) return 0
        var day = now.toLocalDate()
        // If today is unmarked but yesterday is marked, counting starts from yesterday. If both
        // are unmarked, the streak is 0.
        if (!g.progressDays.contains(day)) {
            // 今天没填，昨天起算，这样“到点再填也不算断”
            if (!g.progressDays.contains(day.minusDays(1))) return 0
            day = day.minusDays(1)
        }
        var n = 0
        // Walks backward until the first gap, e.g. today and yesterday marked but not the day
        // before gives 2.
        while (g.progressDays.contains(day)) {
            n++
            day = day.minusDays(1)
        }
        return n
    }

    /** 历史最长连续天数。 */
    fun bestStreak(goalId: String): Int {
        val g = byId(goalId) ?: return 0
        // Sorting puts consecutive dates next to each other, so a gap of exactly one day extends
        // the run.
        val days = g.progressDays.sorted()
        if (days.isEmpty()) return 0
        // Any non-empty history has a run of at least 1.
        var best = 1; var cur = 1
        for (i in 1 until days.size) {
            if (ChronoUnit.DAYS.between(days[i - 1], days[i]) == 1L) {
                cur++
                if (cur > best) best = cur
            } else cur = 1
        }
        return best
    }

    /** 最近 N 天（含今天）中打过卡的天数占比。 */
    fun consistency(goalId: String, days: Int = 30): Float {
        val g = byId(goalId) ?: return 0f
        val today = now.toLocalDate()
        // A window of zero or fewer days becomes a one-day window of today. For 30, start is today
        // minus 29, giving 30 dates.
        val start = today.minusDays((days - 1).coerceAtLeast(0).toLong())
        val dates = (0 until days.coerceAtLeast(1)).map { start.plusDays(it.toLong()) }
        if (dates.isEmpty()) return 0f
        val marked = dates.count { it in g.progressDays }
        return marked.toFloat() / dates.size.toFloat()
    }

    // ---- 奖励与等级 ----

    /** 中文等级表，按门槛升序。 */
    val rewardTiers: List<RewardTier> = listOf(
        RewardTier(name = "起步", threshold = 20),
        RewardTier(name = "坚持", threshold = 60),
        RewardTier(name = "稳定", threshold = 120),
        RewardTier(name = "达人", threshold = 240),
        RewardTier(name = "大师", threshold = 500),
    )

    /**
     * 目标奖励点 = 目标点数 × 完成度 + 已达里程碑点数。
     * 这样“只完成前半段”也能拿到相应奖励，而不是非黑即白。
     */
    fun earnedPoints(goalId: String): Int {
        val g = byId(goalId) ?: return 0
        // Partial credit is rounded, e.g. 50 reward points at progress 0.5 gives 25.
        val partial = (g.rewardPoints * g.progress()).roundToInt()
        val milestones = g.milestones.filter { it.achieved(g.currentValue) }.sumOf { it.rewardPoints }
        return partial + milestones
    }

    /** 还差多少奖励点就能升到下一等级；0 表示已是最高等级。 */
    fun pointsToNextTier(goalId: String): Int {
        val total = earnedPoints(goalId)
        // Thresholds are ascending, so the first one above the total is the next tier. E.g. a
        // total of 70 points to 120 and returns 50. At 500 or more there is none, so 0 is
        // returned.
        val nextTier = rewardTiers.firstOrNull { it.threshold > total } ?: return 0
        return nextTier.threshold - total
    }

    /** 当前等级名；未达到任何等级时为“未起步”。 */
    fun tierName(goalId: String): String {
        val total = earnedPoints(goalId)
        // The last threshold not above the total is the highest tier reached, e.g. 70 gives "坚持".
        return rewardTiers.lastOrNull { it.threshold <= total }?.name ?: "未起步"
    }

    /**
     * Returns null once the total reaches the top threshold of 500.
     */
    fun nextTier(goalId: String): RewardTier? {
        val total = earnedPoints(goalId)
        return rewardTiers.firstOrNull { it.threshold > total }
    }

    /** 所有目标奖励点之和。 */
    fun totalPoints(): Int = items.sumOf { earnedPoints(it.id) }

    // ---- 焦虑管理 ----

    /**
     * 在风险窗口内未达到合理路径的目标。
     * 这里用“线性匀速路径”的差值判断：进度落后预期 0.15 以上即视为有风险。
     */
    fun atRisk(withinDays: Long = 7L): List<StudyGoal> = items.filter { g ->
        if (!g.active || g.isCompleted) return@filter false
        // Only goals due within 0 to withinDays days qualify. Overdue goals are excluded.
        val d = daysLeft(g); if (d > withinDays || d < 0) return@filter false
        val expected = if (g.dueDate == g.startDate) 1.0
            else {
                // E.g. start day 0, due day 10 and today day 4 give an expected 0.4, so progress
                // below 0.25 is at risk. Dates before the start clamp to 0 and dates past the due
                // day clamp to 1.
                val totalSpan = ChronoUnit.DAYS.between(g.startDate, g.dueDate).coerceAtLeast(1L)
                ChronoUnit.DAYS.between(g.startDate, now.toLocalDate()).coerceIn(
                    0L, totalSpan
                ).toDouble() / totalSpan
            }
        g.progress() < expected - 0.15
    }

    // ---- 总览 ----

    fun dashboard(): GoalDashboard {
        // The average includes archived and completed goals.
        val avg = if (items.isEmpty()) 0f else items.map { it.progress() }.average().toFloat()
        val total = items.size
        val active = items.count { it.active && !it.isCompleted }
        val completed = items.count { it.isCompleted }
        val points = totalPoints()
        // Uses the default 7-day window.
        val risk = atRisk().size
        // The highest best streak across all goals, or 0 when there are none.
        val bestStreak = items.map { bestStreak(it.id) }.maxOrNull() ?: 0
        return GoalDashboard(
            total = total,
            active = active,
            completed = completed,
            averageProgress = avg,
            totalPoints = points,
            atRisk = risk,
            bestStreak = bestStreak,
        )
    }

    /** 按“越靠近截止越优先”排序，同一截止天数内进度高的在前。 */
    fun byUrgency(): List<StudyGoal> = items.filter { it.active }.sortedWith(
        compareBy<StudyGoal> { daysLeft(it) }.thenByDescending { it.progress() }
    )

    companion object {
        /** 保留一位小数的“用户友好”表示，避免出现 3.0 这种多余小数。 */
        fun formatValue(value: Double): String {
            // Rounds to one decimal, e.g. 2.96 becomes 3.0 and is printed as "3", while 2.34
            // becomes "2.3".
            val rounded = (value * 10).roundToInt() / 10.0
            val asLong = rounded.toLong()
            return if (rounded == asLong.toDouble()) asLong.toString() else rounded.toString()
        }
    }
}
