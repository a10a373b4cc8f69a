/*
 * Holds twelve independent visibility switches for poster content. Two methods count how many
 * switches are on. The companion builds each template's defaults by copying shared presets, and
 * because the class is immutable those presets stay unchanged.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 海报里所有可独立关闭的字段开关，默认全部开启。
 */
data class PosterFields(
    val showTitle: Boolean = true,
    val showSubtitle: Boolean = true,
    val showTeacher: Boolean = true,
    val showLocation: Boolean = true,
    val showWeeks: Boolean = true,
    val showNote: Boolean = true,
    val showTimeRange: Boolean = true,
    val showDates: Boolean = true,
    val showWeekend: Boolean = true,
    val showBadges: Boolean = true,
    val showFooter: Boolean = true,
    val showWatermark: Boolean = true,
) {
    /** 当前启用的字段个数。 */
    fun enabledCount(): Int = listOf(
        showTitle, showSubtitle, showTeacher, showLocation, showWeeks,
        showNote, showTimeRange, showDates, showWeekend, showBadges,
        showFooter, showWatermark,
    ).count { it }

    /** 课程块内启用的字段个数。 */
    fun blockFieldCount(): Int = listOf(
        showTeacher, showLocation, showWeeks, showNote, showTimeRange, showBadges,
    ).count { it }

    /**
     * Counts follow from the presets. Minimal turns six switches off, so its enabledCount is 6 and
     * its blockFieldCount is 1, with location only. The MINIMAL template adds weeks and dates
     * back, giving 8 and 2. CARD gives 10 and 4. CLASSIC returns the All instance itself rather
     * than a copy.
     */
    companion object {
        /** 全亮：所有字段开启。 */
        val All = PosterFields()

        /** 极简：只保留标题、副标题、地点、周末、页脚与水印。 */
        val Minimal = PosterFields(
            showTeacher = false, showWeeks = false,
            showNote = false, showTimeRange = false, showBadges = false, showDates = false,
        )

        /**
         * 按模板给出默认的字段开关值。
         */
        fun forTemplate(id: PosterTemplateId): PosterFields = when (id) {
            // 默认模板：全量信息
            PosterTemplateId.CLASSIC -> All

            // 杂志风：隐藏备注
            PosterTemplateId.MAGAZINE -> All.copy(
                showNote = false, showBadges = true,
            )

            // 极简风：在 Minimal 基础上打开周次、日期与页脚
            PosterTemplateId.MINIMAL -> Minimal.copy(
                showWeeks = true, showDates = true, showFooter = true,
            )

            // 日程风：隐藏节次时间
            PosterTemplateId.JOURNAL -> All.copy(
                showTimeRange = false,
            )

            // 卡片风：隐藏节次时间与备注
            PosterTemplateId.CARD -> All.copy(
                showNote = false, showTimeRange = false,
            )

            // 暗色风：隐藏备注
            PosterTemplateId.DARK -> All.copy(
                showNote = false,
            )
        }
    }
}
