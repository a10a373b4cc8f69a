package com.cyrovio.schedule.core.data.social

/**
 * 与某位同学的共同课程、公共空档及打分。
 */
data class PeerOverlap(
    val peerId: String,
    val peerName: String,
    val sharedCourses: List<String>,
    val commonWindows: List<CommonWindow>,
    val commonMinutes: Int,
    val score: Int,
    val masked: Boolean,
)
