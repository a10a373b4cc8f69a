/*
 * Outcome of a refresh: a token (cached or new), a retryable error, or a revocation that needs a
 * new login.
 */
package com.cyrovio.schedule.core.data.remote

/** 刷新结果 */
sealed class AuthRefreshResult {
    data class Success(val token: AuthToken, val fromCache: Boolean) : AuthRefreshResult()
    data class Retryable(val error: String) : AuthRefreshResult()
    data class Invalidated(val reason: String) : AuthRefreshResult()
}
