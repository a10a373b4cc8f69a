package com.cyrovio.schedule.core.data.remote

/** 认证失效事件。 */
data class AuthInvalidation(
    val reason: String,
    val at: Long = System.currentTimeMillis(),
    val scope: String = "",
)
