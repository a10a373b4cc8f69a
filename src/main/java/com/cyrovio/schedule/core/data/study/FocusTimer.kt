/*
 * FocusTimer wraps a list of focus sessions and one fixed "now" to answer questions about phase
 * flow, edits and statistics, without changing its input. Edit methods such as startSession and
 * endSession return a new list instead of changing items, so the caller must build a new
 * FocusTimer from that list to see the change. Most date-scoped queries go through sessionsIn,
 * which places each session by the local date of startedAt only. A session that runs past midnight
 * therefore counts wholly toward its start day.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/**
 * 番茄钟 / 专注计时纯领域模型。
 *
 * 把"专注会话"的罗列、筛选、统计与流程状态机收敛在一个不可变对象里。
 */
class FocusTimer(
    sessions: List<FocusSession>,
    private val now: LocalDateTime,
    val settings: FocusSettings = FocusSettings()
) {
    /**
     * toList makes a new list, so later changes to the caller's list do not reach this timer.
     */
    val items: List<FocusSession> = sessions.toList()
    /**
     * Every method below reads config, the normalized settings, and never reads the raw settings
     * parameter.
     */
    val config: FocusSettings = settings.normalized()

    /**
     * If ids repeat, the first match in list order wins; returns null when no session matches.
     */
    fun byId(id: String): FocusSession? = items.firstOrNull { it.id == id }

    // region 流程状态机

    /** 番茄钟流程：完成 [completedFocusCount] 个专注后，下一阶段是长休息还是短休息 */
    fun nextPhase(current: FocusPhase, completedFocusCount: Int): FocusPhase = when (current) {
        FocusPhase.IDLE -> FocusPhase.FOCUS
        FocusPhase.FOCUS ->
            if (completedFocusCount > 0 && completedFocusCount % config.longBreakEvery == 0)
                FocusPhase.LONG_BREAK else FocusPhase.SHORT_BREAK
        FocusPhase.SHORT_BREAK, FocusPhase.LONG_BREAK -> FocusPhase.FOCUS
    }

    /** 该阶段的建议时长（分钟） */
    fun phaseMinutes(phase: FocusPhase): Int = when (phase) {
        FocusPhase.IDLE -> 0
        FocusPhase.FOCUS -> config.focusMinutes
        FocusPhase.SHORT_BREAK -> config.shortBreakMinutes
        FocusPhase.LONG_BREAK -> config.longBreakMinutes
    }

    /** 距离下一次长休息还有多少个专注 */
    fun sessionsUntilLongBreak(completedFocusCount: Int): Int {
        // With every 4, a count of 5 leaves remainder 1, so 3 remain. A count of 8 leaves
        // remainder 0, and the full cycle of 4 is returned.
        val remainder = completedFocusCount % config.longBreakEvery
        return if (remainder == 0) config.longBreakEvery else config.longBreakEvery - remainder
    }

    /** 今日已完成的专注次数 */
    fun completedToday(): Int = items.count { it.startedAt.toLocalDate() == now.toLocalDate() && it.completed }
    /**
     * An open session is one with a null endedAt; if there are several, the first in list order is
     * returned.
     */
    fun activeSession(): FocusSession? = items.firstOrNull { it.endedAt == null }
    // endregion

    // region 操作

    fun startSession(
        id: String,
        subject: String = "",
        tag: String = "",
        plannedMinutes: Int = config.focusMinutes
    ): List<FocusSession> {
        // The start time is the timer's fixed now, not a fresh clock read.
        val newSession = FocusSession(
            id = id,
            startedAt = now,
            plannedMinutes = plannedMinutes,
            subject = subject,
            tag = tag
        )
        // The new session is appended without any check that its id is unique.
        return items + newSession
    }

    fun endSession(sessionId: String, endedAt: LocalDateTime = now, completed: Boolean = false): List<FocusSession> =
        items.map { s ->
            if (s.id != sessionId) return@map s
            // Minutes are truncated, so a span of 24m59s counts as 24.
            val minutes = ChronoUnit.MINUTES.between(s.startedAt, endedAt).toInt()
            // completed is forced by the flag or earned once elapsed time reaches the plan. A
            // negative span counts as 0; planned 25 and elapsed 25 means completed even when the
            // flag is false.
            val finalCompleted = completed || minutes.coerceAtLeast(0) >= s.plannedMinutes
            s.copy(endedAt = endedAt, completed = finalCompleted)
        }

    fun recordInterruption(sessionId: String, reason: InterruptionReason, note: String = "", at: LocalDateTime = now): List<FocusSession> =
        items.map { s ->
            if (s.id != sessionId) return@map s
            val interruption = FocusInterruption(at = at, reason = reason, note = note)
            // The new interruption is appended and earlier ones are kept.
            s.copy(interruptions = s.interruptions + interruption)
        }

    /**
     * Every session with this id is dropped.
     */
    fun removeSession(sessionId: String): List<FocusSession> = items.filter { it.id != sessionId }

    fun setSubject(sessionId: String, subject: String): List<FocusSession> =
        items.map { if (it.id == sessionId) it.copy(subject = subject) else it }
    // endregion

    // region 统计

    fun sessionsIn(from: LocalDate, to: LocalDate): List<FocusSession> =
        items.filter { !it.startedAt.toLocalDate().isBefore(from) && !it.startedAt.toLocalDate().isAfter(to) }

    fun totalMinutes(from: LocalDate, to: LocalDate): Int = sessionsIn(from, to).sumOf { it.actualMinutes() }

    fun effectiveMinutes(from: LocalDate, to: LocalDate): Int = sessionsIn(from, to).sumOf { it.effectiveMinutes() }

    /** [from,to] 区间的每日专注分钟 */
    fun byDay(from: LocalDate, to: LocalDate): List<FocusDayStat> {
        // One entry is added per calendar day, including days with no sessions. The list is empty
        // when from is after to.
        val days = ArrayList<FocusDayStat>()
        val grouped = sessionsIn(from, to).groupBy { it.startedAt.toLocalDate() }
        var d = from
        while (!d.isAfter(to)) {
            val list = grouped[d].orEmpty()
            days.add(FocusDayStat(
                date = d,
                minutes = list.sumOf { it.actualMinutes() },
                sessions = list.size,
                goalMinutes = config.dailyGoalMinutes
            ))
            d = d.plusDays(1)
        }
        return days
    }

    /**
     * Blank subjects are grouped under "未分类". The stable sort keeps first-seen group order on
     * minute ties.
     */
    fun bySubject(from: LocalDate, to: LocalDate): List<FocusSubjectStat> =
        sessionsIn(from, to).groupBy { it.subject.ifBlank { "未分类" } }
            .map { (name, sessions) ->
                FocusSubjectStat(
                    subject = name,
                    minutes = sessions.sumOf { it.actualMinutes() },
                    sessions = sessions.size
                )
            }
            .sortedByDescending { it.minutes }

    /**
     * Unlike bySubject, sessions with a blank tag are left out rather than pooled.
     */
    fun byTag(from: LocalDate, to: LocalDate): List<FocusSubjectStat> =
        sessionsIn(from, to).filter { it.tag.isNotBlank() }
            .groupBy { it.tag }
            .map { (tag, sessions) ->
                FocusSubjectStat(
                    subject = tag,
                    minutes = sessions.sumOf { it.actualMinutes() },
                    sessions = sessions.size
                )
            }
            .sortedByDescending { it.minutes }

    fun interruptionReasons(from: LocalDate, to: LocalDate): Map<InterruptionReason, Int> {
        val all = sessionsIn(from, to).flatMap { it.interruptions }
        // toMap keeps insertion order, so iterating the result goes from the most to the least
        // frequent reason.
        return all.groupingBy { it.reason }
            .eachCount()
            .toList().sortedByDescending { it.second }.toMap()
    }

    fun stats(from: LocalDate, to: LocalDate): FocusStats {
        val scoped = sessionsIn(from, to)
        val completed = scoped.count { it.completed }
        val totalMinutes = scoped.sumOf { it.actualMinutes() }
        val interrupted = scoped.sumOf { it.interruptionCount() }
        val days = byDay(from, to)
        // When the goal is zero or negative, no day counts as a goal day.
        val goalDays = days.count { it.minutes >= config.dailyGoalMinutes && config.dailyGoalMinutes > 0 }
        return FocusStats(
            sessionCount = scoped.size,
            completedCount = completed,
            totalMinutes = totalMinutes,
            effectiveMinutes = scoped.sumOf { it.effectiveMinutes() },
            interruptionCount = interrupted,
            completionRate = if (scoped.isEmpty()) 0f else completed.toFloat() / scoped.size,
            interruptionRate = if (scoped.isEmpty()) 0f else interrupted.toFloat() / scoped.size,
            averageMinutes = if (scoped.isEmpty()) 0 else totalMinutes / scoped.size,
            bestDayMinutes = byDay(from, to).maxOfOrNull { it.minutes } ?: 0,
            activeDays = days.count { it.minutes > 0 },
            goalDays = goalDays
        )
    }

    /** 连续专注达成的连续天数（含今天）。 */
    fun streakDays(): Int {
        // Any session marks its start day, whatever its completion or length.
        val focusedDates = items.map { it.startedAt.toLocalDate() }.toSet()
        if (focusedDates.isEmpty()) return 0
        var count = 0
        var day = now.toLocalDate()
        // 如果今天还没专注，从昨天开始算
        if (day !in focusedDates) day = day.minusDays(1)
        // Say now is Wednesday with sessions on Monday and Tuesday only. Counting starts from
        // Tuesday and gives 2.
        while (day in focusedDates) {
            count++
            day = day.minusDays(1)
        }
        return count
    }

    fun dailyGoalProgress(date: LocalDate = now.toLocalDate()): Float {
        if (config.dailyGoalMinutes <= 0) return 0f
        val minutes = items.filter { it.startedAt.toLocalDate() == date }.sumOf { it.actualMinutes() }
        // With a goal of 120, 90 minutes gives 0.75, and 200 minutes is clamped to 1.
        return (minutes.toFloat() / config.dailyGoalMinutes).coerceIn(0f, 1f)
    }

    /** 计划执行率（某天的"有效专注 / 计划专注"）。 */
    fun productivityScore(date: LocalDate = now.toLocalDate()): Int {
        val scoped = items.filter { it.startedAt.toLocalDate() == date }
        if (scoped.isEmpty()) return 0
        val planned = scoped.sumOf { it.plannedMinutes }
        val effective = scoped.sumOf { it.effectiveMinutes() }
        if (planned <= 0) return 0
        // Effective 40 against planned 50 gives 80. Values above the plan are capped at 100.
        return (effective.toFloat() / planned).coerceIn(0f, 1f).let { (it * 100f).roundToInt() }
    }

    /** 最近 30 天热力图数据：日期 → 专注分钟。 */
    fun heatmap(days: Int = 30, endDate: LocalDate = now.toLocalDate()): Map<LocalDate, Int> {
        // days of 7 starts at endDate minus 6. days of 0 or less yields the single day endDate.
        val start = endDate.minusDays((days - 1).coerceAtLeast(0).toLong())
        return byDay(start, endDate).associate { it.date to it.minutes }
    }
    // endregion

    /** 快速获取当日统计。 */
    fun todaySummary(): FocusDayStat {
        val date = now.toLocalDate()
        // The same totals byDay would give for today, built without a range lookup.
        val todaySessions = items.filter { it.startedAt.toLocalDate() == date }
        return FocusDayStat(
            date = date,
            minutes = todaySessions.sumOf { it.actualMinutes() },
            sessions = todaySessions.size,
            goalMinutes = config.dailyGoalMinutes
        )
    }
}

const val INTERRUPTION_PENALTY_MINUTES = 2

fun FocusSession.isSubstantial(): Boolean {
    // The threshold is 80% of the plan, so planned 25 needs at least 20 actual minutes.
    return actualMinutes() >= plannedMinutes * 0.8
}

fun List<FocusSession>.mostInterrupted(): FocusSession? {
    // On ties the first session in list order wins; an empty list gives null.
    return maxByOrNull { it.interruptionCount() }
}

fun List<FocusSession>.totalEffectiveMinutes(): Int {
    return sumOf { it.effectiveMinutes() }
}
