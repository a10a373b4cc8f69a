/*
 * Builds authentication request headers from an optional token, and reads the server's
 * token-expiry hints from response headers. Header names in the response are matched
 * case-insensitively.
 */
package com.cyrovio.schedule.core.data.remote

/**
 * 认证请求头注入。没有 [AuthToken] 或 access token 为空时返回空，不附加 Authorization。
 */
object AuthHeaders {

    /** 标准 bearer 头名。 */
    const val AUTHORIZATION = "Authorization"

    /** 可选会话 ID 头。 */
    const val X_SESSION = "X-Session-Id"

    /** 可选附加令牌头。 */
    const val X_TOKEN = "X-Token"

    /**
     * A token "abc" with a blank sessionId gives only Authorization: "Bearer abc". A LinkedHashMap
     * keeps Authorization ahead of the session header.
     */
    fun of(token: AuthToken?, scheme: String = "Bearer"): Map<String, String> {
        if (token == null || token.accessToken.isBlank()) return emptyMap()
        val headers = LinkedHashMap<String, String>()
        headers[AUTHORIZATION] = "$scheme ${token.accessToken}"
        if (token.sessionId.isNotBlank()) headers[X_SESSION] = token.sessionId
        return headers
    }

    /**
     * 从响应头里提取令牌的服务端有效期信号（两种形制任取其一）：
     * - `X-Token-Max-Age: <seconds>` → now + seconds
     * - `X-Token-Expires-At: <epoch-ms>` → 直接用
     * 缺省返回 0。
     */
    fun expiryFromHeaders(headers: Map<String, List<String>>, now: Long = System.currentTimeMillis()): Long {
        // Only the first value of the first matching header is used. A non-numeric value falls
        // through to the next form, and Max-Age wins when both are present; now = 1000 with
        // Max-Age 60 gives 61000.
        val maxAge = headers.entries
            .firstOrNull { it.key.equals("X-Token-Max-Age", ignoreCase = true) }
            ?.value?.firstOrNull()?.toLongOrNull()
        if (maxAge != null) return now + maxAge * 1000L
        val expiresAt = headers.entries
            .firstOrNull { it.key.equals("X-Token-Expires-At", ignoreCase = true) }
            ?.value?.firstOrNull()?.toLongOrNull()
        // A result of 0 means no expiry signal was found.
        return expiresAt ?: 0L
    }
}
