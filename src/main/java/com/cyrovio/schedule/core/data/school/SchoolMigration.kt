/*
 * Plans and applies moving a stored schedule state onto a school profile, or off one. plan
 * compares a LegacyScheduleState with the target profile and options and returns ordered steps,
 * warnings and a confirmation flag without changing anything. apply then keeps only the non-NONE
 * steps and builds a summary from their details. needsMigration decides whether a plan is needed
 * at all, and describeState produces display text. upgradePack re-encodes a profile pack through
 * SchoolProfileJson, and stateOf collects separate preference fields into the snapshot the other
 * functions read.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.model.TimeSlot

object SchoolMigration {

    /** 当前迁移结构版本，低于它的状态需要迁移。 */
    const val SCHEMA_VERSION: Int = 1

    /**
     * 规划迁移。纯函数：之后界面只展示，确认后再 [apply]。
     *
     * @param options 未传 → [MigrationOptions.FULL]。
     */
    fun plan(
        state: LegacyScheduleState,
        profile: SchoolProfile?,
        options: MigrationOptions = MigrationOptions.FULL,
    ): MigrationPlan {
        // A null profile means clearing. The plan then has exactly one step: NONE with no
        // confirmation when nothing is bound, or CLEAR_PROFILE with confirmation required.
        if (profile == null) {
            // 想清除档案，只有「原来有档案」才需要动手
            if (!state.hasProfile) {
                return MigrationPlan(listOf(MigrationStep(MigrationAction.NONE, "当前没有学校档案，无需迁移")), emptyList(), false)
            }
            return MigrationPlan(
                steps = listOf(
                    MigrationStep(MigrationAction.CLEAR_PROFILE, "清除学校档案，作息恢复成「未设置」（你手工填过的时间会保留）"),
                ),
                warnings = listOf("清除后作息不再自动切换夏 / 冬两套时间"),
                requiresConfirmation = true,
            )
        }

        val steps = mutableListOf<MigrationStep>()
        val resets = mutableListOf<String>()

        // 1) 绑档案。没档案 / id 对不上都要写；id 对上了就什么都不动。
        val alreadyBound = state.hasProfile && state.profileId == profile.id
        val needBind = state.hasProfile && !alreadyBound
        if (!state.hasProfile) {
            steps.add(MigrationStep(MigrationAction.WRITE_PROFILE, "写入学校档案：${profile.name}"))
        } else if (needBind) {
            steps.add(MigrationStep(MigrationAction.WRITE_PROFILE, "把学校档案从「${state.profileId ?: "无"}」换成「${profile.id}」"))
        } else {
            steps.add(MigrationStep(MigrationAction.NONE, "已经使用该档案"))
        }

        // 2) 作息。有手工作息时按选项替换或保留；否则档案未绑定时才写入档案作息
        val wantSlots = options.adoptSlots && (!alreadyBound || state.hasManualSlots)
        when {
            state.hasManualSlots -> {
                if (options.adoptSlots) {
                    steps.add(
                        MigrationStep(
                            MigrationAction.ADOPT_PROFILE_SLOTS,
                            "用档案的 ${profile.sectionCount} 节作息替换你手工填的 ${state.manualSlots.size} 节",
                        ),
                    )
                    // This is the only place a warning is added in the non-null path, so warnings
                    // stay empty unless manual slots are replaced.
                    resets.add("替换后你手工填的上课时间会被覆盖，且无法自动恢复")
                } else {
                    steps.add(
                        MigrationStep(
                            MigrationAction.KEEP_MANUAL_SLOTS,
                            "保留你手工填的 ${state.manualSlots.size} 节作息（档案只补充周起始日与单双周口径）",
                        ),
                    )
                }
            }
            wantSlots -> {
                steps.add(MigrationStep(MigrationAction.ADOPT_PROFILE_SLOTS, "写入档案的 ${profile.sectionCount} 节作息"))
            }
        }

        // 3) 周数
        if (options.adoptTermWeeks && state.totalWeeks != profile.termWeeks) {
            steps.add(MigrationStep(MigrationAction.ADOPT_TERM_WEEKS, "学期周数从 ${state.totalWeeks} 周改成 ${profile.termWeeks} 周"))
        }

        // 4) 周起始日：课表列顺序跟着换，课程本身的星期不变
        if (options.adoptWeekStart && state.weekStart != profile.weekStart) {
            steps.add(MigrationStep(MigrationAction.ADOPT_WEEK_START, "一周从「${profile.weekStart.label}」开始（课表列顺序会跟着换，课程本身的星期不变）"))
        }

        // Confirmation is required when any step's action is flagged destructive, or when manual
        // slots exist and an ADOPT_PROFILE_SLOTS step was planned.
        val destructive = steps.any { it.action.destructive } ||
            (state.hasManualSlots && steps.any { it.action == MigrationAction.ADOPT_PROFILE_SLOTS })
        return MigrationPlan(steps = steps, warnings = resets, requiresConfirmation = destructive)
    }

    /** 执行迁移：只保留计划里非 NONE 的步骤，并生成摘要。 */
    fun apply(plan: MigrationPlan, profile: SchoolProfile?): MigrationOutcome {
        // This returns early on an empty plan, and the next check does the same for a plan that
        // holds only NONE steps. For example, an already-bound profile with no other changes
        // yields no executable steps.
        if (plan.isEmpty) return MigrationOutcome(emptyList(), "没有需要迁移的内容")
        val executable = plan.steps.filter { it.action != MigrationAction.NONE }
        if (executable.isEmpty()) return MigrationOutcome(emptyList(), "没有需要迁移的内容")
        // When clearing, the summary is fixed text and does not list step details.
        val summary = if (profile == null) {
            "已清除学校档案"
        } else {
            "已迁移到「${profile.name}」：${executable.joinToString("；") { it.detail }}"
        }
        return MigrationOutcome(executable, summary)
    }

    /** 判断是否要迁移：要清除已有档案、还没档案、档案 id 变了、或 schema 比当前版本旧。 */
    fun needsMigration(state: LegacyScheduleState, profile: SchoolProfile?): Boolean = when {
        // With no target profile, migration is needed only if a profile is currently stored.
        profile == null -> state.hasProfile
        !state.hasProfile -> true
        state.profileId != profile.id -> true
        // The schema version is compared only once the ids already match.
        state.schemaVersion < SCHEMA_VERSION -> true
        else -> false
    }

    /** 描述当前档案与作息状态，供界面展示。 */
    fun describeState(state: LegacyScheduleState): String = when {
        // The both-present case must come before the single-flag cases, or it would be shadowed.
        state.hasProfile && state.hasManualSlots -> "已使用档案，同时保留了你手工填的 ${state.manualSlots.size} 节作息"
        state.hasProfile -> "已使用档案，作息来自档案"
        state.hasManualSlots -> "未使用档案，作息是你手工填的 ${state.manualSlots.size} 节"
        else -> "未使用档案，作息为空"
    }

    /** 档案包文本 schema 升级：解码后按当前格式重新编码。 */
    fun upgradePack(text: String): Result<String> = runCatching {
        val profiles = SchoolProfileJson.decodePack(text)
        SchoolProfileJson.encodePack(profiles)
    }

    /** 把分散的偏好字段收拢成一份状态快照。 */
    fun stateOf(
        hasProfile: Boolean,
        profileId: String?,
        manualSlots: List<TimeSlot>,
        semesterStart: String?,
        totalWeeks: Int,
        schemaVersion: Int,
        weekStart: WeekStart? = null,
    ) = LegacyScheduleState(
        hasProfile = hasProfile,
        profileId = profileId,
        manualSlots = manualSlots,
        semesterStart = semesterStart,
        totalWeeks = totalWeeks,
        schemaVersion = schemaVersion,
        weekStart = weekStart,
    )
}
