package com.cyrovio.schedule.core.data.social

/** 同伴课表快照。 */
data class PeerSchedule(
    val peerId: String,
    val peerName: String,
    val slots: List<ClassSlot> = emptyList(),
    val anonymous: Boolean = false,
    val campus: String = "",
    val lastSyncedDaysAgo: Int = 0,
) {
    /** 展示名：匿名时统一显示"匿名同学"。 */
    val displayName: String get() = if (anonymous) "匿名同学" else peerName
}
