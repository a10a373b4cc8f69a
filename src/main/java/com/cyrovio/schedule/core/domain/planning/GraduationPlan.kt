/*
 * Computes graduation progress by checking a student's course records against a training plan.
 * compute first merges the records into one best attempt per course key and groups the attempts by
 * module. It then builds a ModuleProgress for every PlanModule entry. Totals, percentages, counts,
 * ranked remediation items and optional per-term loads are all derived from those module results.
 * A module whose required credits are at most EPS counts as unconfigured, and its credits go to
 * unplannedCredits instead of the earned totals.
 */
package com.cyrovio.schedule.core.domain.planning

/**
 * 毕业要求与补修路径：以成绩单已获得、进行中、失败课程为事实来源，对照培养方案计算学分缺口。
 *
 * 计算规则：
 * - 同一课程的多条成绩合并为一次课程尝试，优先采取已通过成绩，不重复累计已获得学分；
 * - 已通过成绩才计入已获得学分；进行中成绩只形成“预计完成”预览；不及格成绩形成补修任务。
 */
object GraduationPlan {

    /**
     * Tolerance for floating-point credit comparisons: any value at or below it is treated as
     * zero.
     */
    private const val EPS = 1e-9

    /** 计算完整的毕业进度。`remainingTerms` 用于均衡学分测算，传 0 关闭。 */
    fun compute(
        plan: TrainingPlan = TrainingPlan(),
        courses: List<StudentCourse> = emptyList(),
        remainingTerms: Int = 0,
    ): GraduationProgress {
        // Deduplication must happen before grouping, so a retaken course is counted only once in
        // its module.
        val attempts = distinctAttempts(courses, plan.passScore)
        val grouped = attempts.groupBy { it.course.module }
        // Mapping over PlanModule.entries instead of the grouped keys gives every module a row, in
        // enum order, even when it has no attempts.
        val modules = PlanModule.entries.map { module ->
            moduleProgress(module, plan, grouped[module].orEmpty())
        }
        val required = modules.sumOf { it.requiredCredits }
        val hasCredits = required > EPS
        // 已获得与进行中学分只统计已配置模块。
        val earned = modules.filter { it.configured }.sumOf { it.earnedCredits }
        val inProgress = modules.filter { it.configured }.sumOf { it.inProgressCredits }
        val remaining = modules.sumOf { it.remainingCredits }
        val pendingCredits = modules.sumOf { it.pendingCredits }
        // Sums both earned and in-progress credits of unconfigured modules.
        val unconfiguredPassedCredits = modules.filterNot { it.configured }
            .sumOf { it.earnedCredits + it.inProgressCredits }
        // Ignores in-progress credits. Each module's pendingCredits is clamped at zero, so surplus
        // in one module never offsets a gap in another. Example: required 100, pending 40 gives
        // 60.
        val pendingPercent = percentOf(required - pendingCredits, required)
        // In-progress credits count as done here, because remainingCredits already subtracts them.
        val completion = percentOf(required - remaining, required)
        val percent = if (hasCredits) {
            // Subtracting surplus caps each module at its requirement. Example: required 20 and
            // earned 26 give a surplus of 6, so only 20 counts.
            percentOf(modules.filter { it.configured }.sumOf { it.earnedCredits - it.surplusCredits }, required)
        } else 0.0
        val counts = countsOf(attempts)
        // Failed-course items are produced even without a plan; module-gap items need hasPlan.
        val remediation = rankRemediations(modules, attempts, hasCredits)
        val loads = if (hasCredits) suggestLoads(modules, remainingTerms) else emptyList()
        val summary = if (hasCredits) {
            "培养方案已配置，共需 ${formatCredits(required)} 学分"
        } else "培养方案未配置"
        return GraduationProgress(
            configured = hasCredits,
            message = summary,
            requiredCredits = required,
            earnedCredits = earned,
            inProgressCredits = inProgress,
            remainingCredits = remaining,
            pendingCredits = pendingCredits,
            unplannedCredits = unconfiguredPassedCredits,
            rawCompletionPercent = pendingPercent,
            projectedCompletionPercent = completion,
            completionPercent = percent,
            modules = modules,
            termLoads = loads,
            remediations = remediation,
            counts = counts,
        )
    }

    fun explain(progress: GraduationProgress): String = progress.explain()

    /** 未配置培养方案时不给出学期负荷建议。 */
    fun suggestedLoads(progress: GraduationProgress, remainingTerms: Int): List<TermLoad> =
        if (progress.configured) suggestLoads(progress.modules, remainingTerms) else emptyList()

    /** 按课程编号（无编号时按名称 + 模块 + 学期）去重：多次尝试只保留状态最好的一条，避免补考成功后重复累计学分。 */
    private fun distinctAttempts(courses: List<StudentCourse>, passScore: Int): List<Attempt> =
        courses.groupBy(::attemptKey).values.map { group ->
            val best = group.maxWithOrNull(compareBy<StudentCourse> { statusRank(it.status(passScore)) }
                .thenBy { it.score ?: Double.NEGATIVE_INFINITY }
                .thenBy { it.term })
                ?: group.first()
            // Status is computed again for the chosen record with the plan's passScore, so counts
            // use the same pass threshold.
            Attempt(best, best.status(passScore))
        }

    private fun attemptKey(course: StudentCourse): String {
        val courseId = course.courseId.trim()
        if (courseId.isNotEmpty()) return "id:$courseId"
        // Without a course id, the key includes the term, so the same course name taken in two
        // different terms stays as two attempts. Name case and surrounding spaces are ignored.
        return "name:${course.name.trim().lowercase()}|${course.module.name}|${course.term.trim()}"
    }

    /**
     * A higher rank wins in distinctAttempts, so a passed record replaces any failed or
     * in-progress record under the same key.
     */
    private fun statusRank(status: CourseStatus): Int = when (status) {
        CourseStatus.PASSED -> 3
        CourseStatus.IN_PROGRESS -> 2
        CourseStatus.FAILED -> 1
        CourseStatus.UNKNOWN -> 0
    }

    private fun moduleProgress(module: PlanModule, plan: TrainingPlan, attempts: List<Attempt>): ModuleProgress {
        val required = plan.requiredFor(module)
        val passed = attempts.filter { it.status == CourseStatus.PASSED }
        val inProgress = attempts.filter { it.status == CourseStatus.IN_PROGRESS }
        val failed = attempts.filter { it.status == CourseStatus.FAILED }
        val earned = passed.sumOf { it.course.normalizedCredits }
        val progress = inProgress.sumOf { it.course.normalizedCredits }
        val failedCredits = failed.sumOf { it.course.normalizedCredits }
        // The gap goes negative when credits exceed the requirement. Example: required 10, earned
        // 6, in progress 5 gives gap 4, remaining 0, pending 4 and surplus 0.
        val gap = required - earned
        return ModuleProgress(
            module = module,
            requiredCredits = required,
            earnedCredits = earned,
            inProgressCredits = progress,
            failedCredits = failedCredits,
            remainingCredits = (gap - progress).coerceAtLeast(0.0),
            pendingCredits = gap.coerceAtLeast(0.0),
            surplusCredits = (earned - required).coerceAtLeast(0.0),
            completionPercent = percentOf(earned, required),
            projectedPercent = percentOf(earned + progress, required),
            configured = required > EPS,
            earnedCourses = passed.size,
            inProgressCourses = inProgress.size,
            failedCourses = failed.size,
        )
    }

    private fun countsOf(attempts: List<Attempt>) = CourseCounts(
        distinctCourses = attempts.size,
        passed = attempts.count { it.status == CourseStatus.PASSED },
        failed = attempts.count { it.status == CourseStatus.FAILED },
        inProgress = attempts.count { it.status == CourseStatus.IN_PROGRESS },
        unknown = attempts.count { it.status == CourseStatus.UNKNOWN },
        zeroCredit = attempts.count { it.course.normalizedCredits <= EPS },
    )

    private fun rankRemediations(
        modules: List<ModuleProgress>,
        attempts: List<Attempt>,
        hasPlan: Boolean,
    ): List<RemediationItem> {
        val failedItems = attempts.filter { it.status == CourseStatus.FAILED }.map { attempt ->
            val credits = attempt.course.normalizedCredits
            RemediationItem(
                rank = 0,
                kind = RemediationKind.FAILED_COURSE,
                module = attempt.course.module,
                title = "重修《${attempt.course.name.ifBlank { "未命名课程" }}》",
                credits = credits,
                priority = 10.0 + credits * 3.0 + attempt.course.module.urgencyWeight,
                courseId = attempt.course.courseId.ifBlank { null },
            )
        }
        val moduleItems = if (!hasPlan) emptyList() else modules.filter { it.remainingCredits > EPS }.map { progress ->
            RemediationItem(
                rank = 0,
                kind = RemediationKind.MODULE_GAP,
                module = progress.module,
                title = "${progress.module.label}还差 ${formatCredits(progress.remainingCredits)} 学分",
                credits = progress.remainingCredits,
                priority = progress.remainingCredits * progress.module.urgencyWeight +
                    if (progress.completionPercent < 50.0) 5.0 else 0.0,
            )
        }
        // Ties are broken by larger credits, then module order, then title. Ranks are assigned
        // 1-based only after sorting, which is why items are built with rank 0.
        return (failedItems + moduleItems)
            .sortedWith(
                compareByDescending<RemediationItem> { it.priority }
                    .thenByDescending { it.credits }
                    .thenBy { it.module.ordinal }
                    .thenBy { it.title },
            )
            .mapIndexed { index, item -> item.copy(rank = index + 1) }
    }

    private fun suggestLoads(modules: List<ModuleProgress>, remainingTerms: Int): List<TermLoad> {
        // Zero or negative term counts yield no suggestion.
        if (remainingTerms < 1) return emptyList()
        val stillNeeded = modules.filter { it.remainingCredits > EPS }.map { it.module to it.remainingCredits }
        if (stillNeeded.isEmpty()) return emptyList()
        val buckets = MutableList(remainingTerms) { mutableMapOf<PlanModule, Double>() }
        stillNeeded.forEach { (module, amount) ->
            var assigned = 0.0
            val base = amount / remainingTerms
            for (t in 0 until remainingTerms) {
                // The last term takes whatever is left, so the parts always add up to the full
                // amount. Example: 10 credits over 3 terms gives 3.333…, 3.333…, then 10 − 6.666….
                val part = if (t == remainingTerms - 1) amount - assigned else base
                // Parts at or below EPS are skipped, so a tiny remainder does not create an entry.
                if (part > EPS) {
                    buckets[t][module] = part
                    assigned += part
                }
            }
        }
        // Term indexes are 1-based. Each byModule map is rebuilt in enum order, which keeps the
        // output order stable no matter how the map was filled.
        return buckets.mapIndexed { i, byModule ->
            TermLoad(
                termIndex = i + 1,
                totalCredits = byModule.values.sum(),
                byModule = PlanModule.entries
                    .mapNotNull { module -> byModule[module]?.takeIf { it > EPS }?.let { module to it } }
                    .toMap(),
            )
        }
    }

    /**
     * Returns 0 for a zero or non-finite input and clamps the result to 0–100. Example: 30 of 20
     * gives 100 and −5 of 20 gives 0.
     */
    private fun percentOf(part: Double, whole: Double): Double {
        if (whole <= EPS) return 0.0
        if (!part.isFinite() || !whole.isFinite()) return 0.0
        return (part / whole * 100.0).coerceIn(0.0, 100.0)
    }

    /**
     * Keeps the chosen record together with its status, so the status is computed once and reused
     * by every filter.
     */
    private data class Attempt(val course: StudentCourse, val status: CourseStatus)
}
