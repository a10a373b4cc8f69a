package com.cyrovio.schedule.core.network

/**
 * 统一异常，附带 HTTP 状态码与响应体。
 *
 * [status] 为 HTTP 状态码；未指定时为 -1。
 */
class ApiException(
    message: String,
    val status: Int = -1,
    val body: String = "",
    cause: Throwable? = null
) : Exception(message, cause)
