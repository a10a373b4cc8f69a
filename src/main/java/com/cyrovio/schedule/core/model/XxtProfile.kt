package com.cyrovio.schedule.core.model

/** 学习通用户资料(任一字段可能为 null) */
data class XxtProfile(
    val uid: String? = null,
    val fid: String? = null,
    val savedAt: String? = null,
    val name: String? = null,
    val schoolname: String? = null,
    val uname: String? = null,
    val puid: String? = null,
)
