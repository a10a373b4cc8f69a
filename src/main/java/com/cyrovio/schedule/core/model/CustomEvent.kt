package com.cyrovio.schedule.core.model

/** 自定义日程事件。 */
data class CustomEvent(
    val id: String,
    val title: String,
    val type: String,
    val date: String,
    val startTime: String,
    val endTime: String? = null,
    val location: String? = null,
    val remark: String? = null,
    val createdAt: Long,
    val seriesId: String? = null,
    val seriesTotal: Int? = null,
)
