package com.cyrovio.schedule.core.data.school

/**
 * 学校档案：学期时间结构 + 作息 + 登录能力。
 *
 * @param id 档案稳定 ID。本地自定义副本用 [customIdFor] 生成。
 * @param name 主校名，搜索与展示用。
 * @param aliases 别名 / 简称，搜索用。
 * @param region 地区补充（城市 / 校区），搜索用。
 * @param weekStart 一周从哪天开始。
 * @param summer 夏季作息。
 * @param winter 冬季作息。
 * @param termWeeks 总周数。
 * @param note 说明文字。
 */
data class SchoolProfile(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val region: String = "",
    val weekStart: WeekStart = WeekStart.MONDAY,
    val summer: TimeSlotScheme,
    val winter: TimeSlotScheme,
    val termWeeks: Int = 20,
    val holidayPolicy: HolidayPolicy = HolidayPolicy.MANUAL,
    val parityScheme: ParityScheme = ParityScheme.ACADEMIC_WEEK,
    val login: LoginCapabilities = LoginCapabilities.NONE,
    val note: String = "",
    val builtin: Boolean = false,
    val updatedAt: Long = 0L,
) {
    /** 节数，取夏季作息的节数。 */
    val sectionCount: Int get() = summer.sectionCount

    /** 搜索时拼在一起匹配的文本。 */
    fun searchText(): String = buildString {
        append(name)
        for (a in aliases) {
            append(' ').append(a)
        }
        if (region.isNotEmpty()) append(' ').append(region)
        // The id is appended last, so searching by id also matches; with no aliases or region the
        // text is "name id".
        append(' ').append(id)
    }

    /** 复制成可编辑的本地自定义副本：id 走 [customIdFor]，builtin 与 updatedAt 重置。 */
    fun toCustomCopy(): SchoolProfile = copy(id = customIdFor(id), builtin = false, updatedAt = 0L)

    companion object {
        /** 自定义副本 id 固定后缀。 */
        const val CUSTOM_SUFFIX: String = "-custom"

        /**
         * 纯函数：`<id>-custom`。幂等——已经带后缀就原样返回，
         * 同一条档案复制再复制还是同一个 id。
         */
        fun customIdFor(sourceId: String): String =
            if (sourceId.endsWith(CUSTOM_SUFFIX)) sourceId else "$sourceId$CUSTOM_SUFFIX"
    }
}
