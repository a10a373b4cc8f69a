package com.cyrovio.schedule.core.domain.poster

/**
 * 节次标注：节次号、起止时间、标签及各部分的位置。
 */
data class PosterSectionMark(
    val number: Int,
    val startTime: String,
    val endTime: String,
    /** 节次标签。 */
    val label: String,
    val bounds: PosterBox,
    val numberBounds: PosterBox,
    val timeBounds: PosterBox,
) {
    /** 起止时间以换行连接；任一为空白时返回空串。 */
    val timeText: String
        get() = if (startTime.isBlank() || endTime.isBlank()) "" else "$startTime\n$endTime"
}
