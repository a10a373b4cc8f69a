package com.cyrovio.schedule.core.data.social

/** 预约筛选条件。 */
data class TeamFilter(
    val kind: TeamKind? = null,
    val course: String? = null,
    val onlyOpen: Boolean = true,
    /** 只看我能加入的。 */
    val onlyJoinable: Boolean = false,
    val keyword: String = "",
    /** 需求标签过滤。 */
    val tag: String? = null,
    /** 预算上限。 */
    val maxBudget: Int? = null,
    /** 校区。 */
    val campus: String? = null,
    /** 出发时间窗(小时)。 */
    val departWithinHours: Int? = null,
)
