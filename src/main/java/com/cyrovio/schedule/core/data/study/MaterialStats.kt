/*
 * Library-wide counts. readRatio treats every item that is not UNREAD as read and returns 0 for an
 * empty library.
 */
package com.cyrovio.schedule.core.data.study

/** 资料库全局统计。 */
data class MaterialStats(
    val total: Int,
    val favorites: Int,
    val unread: Int,
    val reading: Int,
    val tagCount: Int,
    val courseCount: Int,
    val averageRating: Double?,
) {
    val readRatio: Float get() = if (total == 0) 0f else (total - unread).toFloat() / total
}
