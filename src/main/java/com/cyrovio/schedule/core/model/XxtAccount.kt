package com.cyrovio.schedule.core.model

/** 学习通账号 */
data class XxtAccount(
    val studentId: String,
    val profile: XxtProfile,
    val addedAt: Long,
)
