/*
 * Proposes new weekday and section slots of the same length for one course, so it can be moved.
 * plan() checks its inputs first and returns an empty MovePlan with a note on the first failed
 * check. It then tries every start section on each allowed day and sends each Placement to
 * ConflictAdvisor. It drops any slot with a blocking conflict and scores the rest with isEarly,
 * travelEstimate and gapPenalty. travelEstimate and gapPenalty both look only at other same-day
 * courses that share a candidate week. The scored candidates are sorted and cut to the requested
 * count.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 换课规划（核心层）：给定目标课程，在指定时间范围内穷举候选新时段，
 * 调用 [ConflictAdvisor] 静态排查（同步，不读 I/O），返回按综合评分降序排好的候选。
 *
 * 本规划器只从**已通过静态排查**的可用时段里挑——评分高意味着
 * "没有冲突 + 更贴近学生当前节奏"，评分低但通过排查也能选，是允许的兜底。
 */
object MovePlanner {

    /**
     * Used as the last section only when no TimeSlot has a positive number.
     */
    private const val DEFAULT_MAX_SECTION = 11

    /**
     * @param target       要换的课。
     * @param existing     全学期课程。
     * @param exams        考试列表（做考试冲突检查）。
     * @param holidays     调休/放假记录。
     * @param semesterStart 学期起始日 "yyyy-MM-dd"。
     * @param totalWeeks   学期总周数（候选周一律这个上限）。
     * @param slots        节次作息表，用于"是否早八"判定与时间推算。
     * @param maxCandidates 候选上限。
     * @param days         允许搜索的星期几（默认全周）。
     */
    fun plan(
        target: Course,
        existing: List<Course> = emptyList(),
        exams: List<Exam> = emptyList(),
        holidays: List<HolidayStore.HolidayEntry> = emptyList(),
        semesterStart: String? = null,
        totalWeeks: Int = 20,
        slots: List<TimeSlot> = emptyList(),
        maxCandidates: Int = 12,
        days: IntRange = 1..7,
    ): MovePlan {
        // Sections may be stored reversed, so they are normalized first. For example, start 4 and
        // end 3 become 3..4, with duration 2.
        val targetStart = minOf(target.startSection, target.endSection)
        val targetEnd = maxOf(target.startSection, target.endSection)
        val duration = targetEnd - targetStart + 1
        // Drops weeks below 1 and duplicates, then sorts. For example, [3,1,3,0] becomes [1,3].
        val targetWeeks = target.weeks.filter { it >= 1 }.distinct().sorted()
        // Each early exit reports evaluated 0 and blockedExcluded 0. Only the note explains why no
        // candidates were made.
        if (maxCandidates <= 0) {
            return MovePlan(
                targetId = target.id,
                targetName = target.name,
                candidates = emptyList(),
                evaluated = 0,
                blockedExcluded = 0,
                note = "候选上限为 0，未生成候选。",
            )
        }
        if (target.day !in 1..7 || targetStart < 1 || duration < 1) {
            return MovePlan(
                targetId = target.id,
                targetName = target.name,
                candidates = emptyList(),
                evaluated = 0,
                blockedExcluded = 0,
                note = "原课程星期或节次非法，无法规划换课。",
            )
        }
        if (totalWeeks < 1) {
            return MovePlan(
                targetId = target.id,
                targetName = target.name,
                candidates = emptyList(),
                evaluated = 0,
                blockedExcluded = 0,
                note = "学期总周数小于 1，无法规划换课。",
            )
        }
        if (targetWeeks.isEmpty()) {
            return MovePlan(
                targetId = target.id,
                targetName = target.name,
                candidates = emptyList(),
                evaluated = 0,
                blockedExcluded = 0,
                note = "该课程没有教学周，无法规划换课。",
            )
        }
        // 只保留学期范围内的周次，用于判定单双周
        val targetInRange = targetWeeks.filter { it in 1..totalWeeks }
        if (targetInRange.isEmpty()) {
            return MovePlan(
                targetId = target.id,
                targetName = target.name,
                candidates = emptyList(),
                evaluated = 0,
                blockedExcluded = 0,
                note = "该课程周次全部超出学期范围，无法规划换课。",
            )
        }
        // Parity comes only from the weeks that are inside the term, but the Placement below still
        // gets the full targetWeeks list.
        val targetParity = Placement.parityOf(targetInRange)

        // Taking the target out by id stops its current slot from clashing with its own
        // candidates.
        val pool = existing.filter { it.id != target.id }
        val allSectionEnds = slots.mapNotNull { slot -> slot.number?.takeIf { it > 0 } }
        val maxSection = allSectionEnds.maxOrNull() ?: DEFAULT_MAX_SECTION
        // The scan limit is raised to targetEnd so the course's own length always fits. For
        // example, slots numbered 1..10 and a target at 9..12 give upper 12.
        val upper = maxOf(maxSection, targetEnd)

        // Days outside 1..7 are dropped, so a range of 0..9 scans only 1..7.
        val scannedDays = days.filter { it in 1..7 }
        if (scannedDays.isEmpty()) {
            return MovePlan(
                targetId = target.id,
                targetName = target.name,
                candidates = emptyList(),
                evaluated = 0,
                blockedExcluded = 0,
                note = "没有可搜索的星期范围。",
            )
        }

        val candidates = mutableListOf<MoveCandidate>()
        var rejected = 0
        var totalPossible = 0

        // Gives the last start at which the slot still ends by upper. For example, upper 11 and
        // duration 2 give starts 1..10, with the last slot ending at 11.
        val maxStart = maxOf(1, upper - duration + 1)
        for (day in scannedDays) {
            for (start in 1..maxStart) {
                val end = start + duration - 1
                // Only the exact original day and start is skipped, and it is not counted in
                // totalPossible. Other starts on the same day are still tried.
                if (day == target.day && start == targetStart) continue // 跳过原时段
                val candidate = Placement(day, start, end, targetWeeks, targetParity)
                // totalPossible counts every slot sent to the advisor, and rejected counts the
                // blocked ones. Together they decide the final note.
                totalPossible++

                val report = ConflictAdvisor.check(
                    candidate, target.name, target.teacher, target.position, target.id,
                    pool, exams, holidays, semesterStart, totalWeeks, slots,
                )
                // 阻止级冲突一律剔除（候选必须可执行）。其他走评分扣分。
                if (report.hasBlocking) {
                    rejected++
                    continue
                }

                // —— 评分 ——
                // 候选实际上课的周次
                val activeWeeks = candidate.activeWeeks(totalWeeks)
                // Both helpers get the same week list, so they judge against the same neighbouring
                // courses.
                val travel = travelEstimate(pool, candidate, activeWeeks, target.position)
                val gapPenalty = gapPenalty(pool, candidate, activeWeeks)

                // Worked example: a slot on the same weekday (+24) with matching start parity
                // (+6), next to a course in the same building (+10), with no long gap scores 140.
                // One warning cuts that to 110.
                var score = 100
                val reasons = mutableListOf<MoveReason>()

                // 同一星期最优：保持习惯
                if (day == target.day) {
                    score += 24
                    reasons.add(MoveReason("same_weekday", "保持${weekdayLabel(day)}", 24))
                }
                // 早八链条：尽量避免新早八
                val isEarly = isEarly(start, slots)
                if (isEarly) {
                    score -= 20
                    reasons.add(MoveReason("early_section", "早八", -20))
                }
                // 起始节次奇偶与原课一致，给个微小加分
                if (start % 2 == (targetStart % 2)) {
                    score += 6
                    reasons.add(MoveReason("section_parity", "起始节次奇偶一致", 6))
                }
                // 与同日前一节课同楼或相邻楼时加分
                if (travel != null && travel.score != 0) {
                    score += travel.score
                    val travelLabel = when (travel.buildingDistance) {
                        // With distance 0, the label uses the building prefix, or a fallback text
                        // when the prefix is blank.
                        0 -> "与上一节课同在${travel.toBuilding.ifBlank { "同一楼" }}楼"
                        else -> "与上一节课相邻楼"
                    }
                    reasons.add(MoveReason("travel", travelLabel, travel.score))
                }
                // 空档惩罚：附近课之间隔得太远
                if (gapPenalty > 0) {
                    score -= gapPenalty
                    reasons.add(MoveReason("long_gap", "空档过长", -gapPenalty))
                }
                // 提醒级冲突扣分（不阻止，但提示）
                val warnings = report.warningIssues.size
                // Each warning costs 30 and each info item costs 2. So a slot with one warning can
                // still outrank one with many info items.
                if (warnings > 0) {
                    score -= warnings * 30
                    reasons.add(MoveReason("warning", "$warnings 处提醒冲突", -warnings * 30))
                }
                val infoCount = report.infoIssues.size
                if (infoCount > 0) {
                    score -= infoCount * 2
                    reasons.add(MoveReason("info", "$infoCount 条提示", -infoCount * 2))
                }
                // 没有任何冲突时给出说明
                if (report.issues.isEmpty()) {
                    reasons.add(MoveReason("clean", "无冲突", 0))
                }

                candidates.add(
                    MoveCandidate(
                        placement = candidate,
                        score = score,
                        reasons = reasons,
                        issues = report.issues,
                        travel = travel,
                    )
                )
            }
        }

        // Ties in score are broken by earlier day, then earlier start, so the order is fixed
        // before the list is cut.
        val sorted = candidates
            .sortedWith(
                compareByDescending<MoveCandidate> { it.score }
                    .thenBy { it.placement.day }
                    .thenBy { it.placement.startSection },
            )
            .take(maxCandidates)
        val message = when {
            sorted.isNotEmpty() -> ""
            // totalPossible can be 0 when the only start scanned was the original slot.
            totalPossible > 0 && rejected == totalPossible -> "所有可排时段都存在阻止级冲突。"
            totalPossible > 0 -> "没有可用的候选时段。"
            else -> "没有可搜索的时段。"
        }

        return MovePlan(
            targetId = target.id,
            targetName = target.name,
            candidates = sorted,
            evaluated = totalPossible,
            blockedExcluded = rejected,
            note = message,
        )
    }

    /** 渲染候选说明文字（用于详情页副标题）。 */
    fun explain(plan: MovePlan): String = plan.explain()

    /**
     * 是否"早八"：起始节次 >= 1 且在作息表里它的开始时间 ≤ 8:00。
     * 没拿到时间映射时退化为"起始节次 == 1"。
     */
    fun isEarly(startSection: Int, slots: List<TimeSlot>): Boolean {
        // Looks up the TimeSlot whose number equals the start section. A parsed start at or before
        // minute 480 (8:00) counts as early.
        if (startSection < 1) return false
        val slot = slots.firstOrNull { it.number == startSection }
        val minutes = slot?.let { PeriodTimeline.parseClock(it.startTime)?.let(PeriodTimeline::minuteOfDay) }
        if (minutes != null) return minutes <= 480
        // If there is no matching slot or the time cannot be parsed, only section 1 counts as
        // early.
        return startSection == 1
    }

    /** 楼栋前缀（与 ConflictAdvisor 一致）。 */
    fun buildingOf(room: String): String = ConflictAdvisor.buildingOf(room)

    /** travelEstimate：与同日前一节课的楼栋距离估计。 */
    fun travelEstimate(
        courses: List<Course>,
        candidate: Placement,
        activeWeeks: List<Int>,
        targetRoom: String,
    ): TravelEstimate? {
        // Picks the same-day course that ends latest before the candidate starts, and on equal
        // ends the one that starts later. Courses that overlap the candidate are not counted.
        if (activeWeeks.isEmpty()) return null
        val weeks = activeWeeks.toSet()
        val sameDay = courses.filter { it.day == candidate.day }
            .filter { course -> course.weeks.any { it in weeks } }
        val prev = sameDay
            .filter { course -> maxEnd(course) < candidate.normalizedStart }
            .maxWithOrNull(compareBy<Course> { maxEnd(it) }.thenBy { minStart(it) })
            ?: return null
        val toRoom = prev.position
        // It compares the earlier course's room with targetRoom, the moved course's current room.
        // It returns null when either is blank.
        if (toRoom.isBlank() || targetRoom.isBlank()) return null
        val fromBuilding = buildingOf(toRoom)
        val toBuilding = buildingOf(targetRoom)
        // When either building prefix is empty, an estimate is still returned, with distance 0 and
        // score 0.
        if (fromBuilding.isEmpty() || toBuilding.isEmpty()) return TravelEstimate(toRoom, targetRoom, fromBuilding, toBuilding, 0, 0)
        val distance = when {
            fromBuilding == toBuilding -> 0
            // Prefixes that differ but share a first character count as adjacent. For example,
            // "A3" and "A5" give distance 1 and score 4.
            fromBuilding.first() == toBuilding.first() -> 1
            else -> 2
        }
        val score = when (distance) {
            0 -> 10
            1 -> 4
            else -> 0
        }
        return TravelEstimate(
            fromRoom = toRoom,
            toRoom = targetRoom,
            fromBuilding = fromBuilding,
            toBuilding = toBuilding,
            buildingDistance = distance,
            score = score,
        )
    }

    /** 空档过长的轻惩罚。 */
    fun gapPenalty(
        courses: List<Course>,
        candidate: Placement,
        activeWeeks: List<Int>,
    ): Int {
        // Worked example: the previous course ends at 2, the candidate is 7..8 and the next course
        // starts at 11. Then before = 4 and after = 2. Each gap beyond 2 free sections costs 4, so
        // the result is (2 + 0) × 4 = 8.
        if (activeWeeks.isEmpty()) return 0
        val weeks = activeWeeks.toSet()
        val sameDay = courses.filter { it.day == candidate.day }
            .filter { course -> course.weeks.any { it in weeks } }
        val prev = sameDay
            .filter { course -> maxEnd(course) < candidate.normalizedStart }
            .maxOfOrNull { course -> maxEnd(course) }
        val next = sameDay
            .filter { course -> minStart(course) > candidate.normalizedEnd }
            .minOfOrNull { course -> minStart(course) }
        // With no earlier or later course on that day, that side adds nothing. Negative gaps are
        // clamped to 0.
        val before = prev?.let { candidate.normalizedStart - it - 1 }?.coerceAtLeast(0) ?: 0
        val after = next?.let { it - candidate.normalizedEnd - 1 }?.coerceAtLeast(0) ?: 0
        return (((before - 2).coerceAtLeast(0)) + ((after - 2).coerceAtLeast(0))) * 4
    }

    /**
     * These helpers normalize reversed sections the same way plan() does for the target.
     */
    private fun minStart(course: Course): Int = minOf(course.startSection, course.endSection)
    private fun maxEnd(course: Course): Int = maxOf(course.startSection, course.endSection)
}
