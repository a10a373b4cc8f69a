/*
 * Carries the schedule state recognised in legacy data. isFreshInstall() counts only a profile, at
 * least one manual slot or a non-blank semesterStart as earlier use, so totalWeeks, schemaVersion,
 * profileId and weekStart never affect it.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 从旧版数据里识别出来的用户课表状态。
 */
data class LegacyScheduleState(
    /** true 表示旧数据里存在用户档案。 */
    val hasProfile: Boolean = false,
    val profileId: String? = null,
    /** 用户自定义的节律。 */
    val manualSlots: List<TimeSlot> = emptyList(),
    /** 学期开始日期；null 表示还没设过。 */
    val semesterStart: String? = null,
    val totalWeeks: Int = 22,
    /** 旧数据的 schema 版本，缺省为 0。 */
    val schemaVersion: Int = 0,
    /** null 表示旧版未配置。 */
    val weekStart: WeekStart? = null,
) {
    val hasManualSlots: Boolean get() = manualSlots.isNotEmpty()

    /** 旧版从未填过任何东西——首次安装。 */
    fun isFreshInstall(): Boolean =
        !hasProfile && !hasManualSlots && semesterStart.isNullOrBlank()
}
