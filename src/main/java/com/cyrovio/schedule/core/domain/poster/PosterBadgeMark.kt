package com.cyrovio.schedule.core.domain.poster

/** 课表块周次/角标。[isWeekBadge] 为 true 表示周次角标（位于 TopEnd）。 */
data class PosterBadgeMark(
    val text: String, val bounds: PosterBox, val background: Int, val textColor: Int,
    val corner: PosterBadgeCorner, val textSizePx: Float, val weight: PosterWeight = PosterWeight.SemiBold,
) {
    /** 右上为周次角标。 */
    val isWeekBadge: Boolean get() = corner == PosterBadgeCorner.TopEnd
}
