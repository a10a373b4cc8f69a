package com.cyrovio.schedule.core.domain.poster

/** 预览点击热区；[payload] 为课程的可读描述。 */
data class PosterHitRegion(
    val id: String,
    val bounds: PosterBox,
    val courseId: String,
    val payload: String,
) {
    val label: String get() = payload
}
