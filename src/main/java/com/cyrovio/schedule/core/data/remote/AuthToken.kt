/*
 * Token data whose expiry check counts a non-positive expiresAt, or less than 30 seconds left, as
 * expired.
 */
package com.cyrovio.schedule.core.data.remote

/**
 * 认证令牌。
 */
data class AuthToken(
    val accessToken: String,
    val refreshToken: String = "",
    val expiresAt: Long = 0,
    val sessionId: String = ""
) {
    /**
     * For example, expiresAt = now + 30000 is already expired.
     */
    fun expired(now: Long): Boolean = expiresAt <= 0 || (expiresAt - now) <= EXPIRY_MARGIN_MS

    /**
     * Clamped to zero, never negative.
     */
    fun remainingMs(now: Long): Long = (expiresAt - now).coerceAtLeast(0)

    companion object {
        /** 提前多久刷新：30 秒内即视为即将过期 */
        const val EXPIRY_MARGIN_MS = 30_000L
    }
}
