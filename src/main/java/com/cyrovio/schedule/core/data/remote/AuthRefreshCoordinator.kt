/*
 * Holds the current token and auth state in atomic references, sends every refresh through one
 * guarded refresh call, and pushes each state change to the registered listeners. refresh returns
 * the cached token when no refresh is due; otherwise it takes the refreshing flag, so only one
 * caller runs the refresher at a time and the others get Retryable. A null token from the
 * refresher, or an exception whose message matches the invalidating keywords, moves the state to
 * Revoked through invalidate. Any other exception only marks the state Expired and keeps the
 * token. clearInvalidation, or setToken with a non-null token, leads back out of Revoked.
 */
package com.cyrovio.schedule.core.data.remote

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 登录态刷新协调器。
 *
 * 目标：
 * - 同一时刻只允许一次刷新流程，并发的重复请求直接返回可重试结果；
 * - 刷新失败只拒绝当前请求，不直接清空本地状态；
 * - 明确失效原因时才推进到需要重新登录状态。
 */
class AuthRefreshCoordinator(
    private val refresher: (token: AuthToken?) -> AuthToken?,
    val expiryMarginMs: Long = AuthToken.EXPIRY_MARGIN_MS
) {
    private val tokenRef = AtomicReference<AuthToken?>(null)
    private val stateRef = AtomicReference(AuthState.Unknown)
    /**
     * Guard for refresh, claimed with compareAndSet and released in finally.
     */
    private val refreshing = AtomicBoolean(false)
    private val refreshCount = AtomicLong(0)
    private val listeners = ConcurrentHashMap<String, AuthStateListener>()
    /**
     * Filled only by invalidate, and only under the "global" key.
     */
    private val invalidations = ConcurrentHashMap<String, AuthInvalidation>()

    fun token(): AuthToken? = tokenRef.get()

    fun state(): AuthState = stateRef.get()

    fun refreshCount(): Long = refreshCount.get()

    fun setToken(token: AuthToken?) {
        tokenRef.set(token)
        if (token == null) {
            // Clearing the token counts as a revocation, so the state becomes Revoked, not
            // Unknown.
            invalidate(reason = "登录态被清空")
        } else {
            val state = if (token.expired(System.currentTimeMillis())) AuthState.Expired else AuthState.Authenticated
            stateRef.set(state)
            notifyListeners(state, null)
        }
    }

    fun addListener(key: String, listener: AuthStateListener) {
        listeners[key] = listener
        // A new listener immediately gets the current state and the invalidation that applies to its
        // key, falling back to the global one.
        listener.onChanged(stateRef.get(), invalidationOf(key))
    }

    fun removeListener(key: String) {
        listeners.remove(key)
    }

    fun needsRefresh(now: Long = System.currentTimeMillis()): Boolean {
        // With no token a refresh is wanted, unless the state is already Revoked.
        val current = tokenRef.get() ?: return stateRef.get() != AuthState.Revoked
        // With the default 30000 ms margin, expiresAt = now + 45000 needs no refresh, while now +
        // 20000 does.
        return current.expired(now) || current.expiresAt - now <= expiryMarginMs
    }

    fun refresh(force: Boolean = false, now: Long = System.currentTimeMillis()): AuthRefreshResult {
        // A missing cached token falls through to a real refresh even when needsRefresh says no.
        if (!force && !needsRefresh(now)) {
            val cached = tokenRef.get()
            if (cached != null) {
                return AuthRefreshResult.Success(cached, fromCache = true)
            }
        }

        // Only one thread wins the flag, and concurrent callers return at once instead of waiting
        // for the result.
        if (!refreshing.compareAndSet(false, true)) {
            return AuthRefreshResult.Retryable("刷新进行中，已合并重复请求")
        }

        try {
            // Counts every attempt that reaches the refresher, failed ones included.
            refreshCount.incrementAndGet()
            val current = tokenRef.get()
            val nextToken = refresher(current)

            if (nextToken == null) {
                invalidate(reason = "刷新失败：登录态已失效")
                return AuthRefreshResult.Invalidated("刷新失败：登录态已失效")
            }

            tokenRef.set(nextToken)
            // The caller's now decides the state, so a refresher that returns an already-expiring
            // token yields Expired.
            val state = if (nextToken.expired(now)) AuthState.Expired else AuthState.Authenticated
            stateRef.set(state)
            notifyListeners(state, null)
            return AuthRefreshResult.Success(nextToken, fromCache = false)
        } catch (e: Exception) {
            val errorMsg = e.message ?: e.javaClass.simpleName
            if (isInvalidatingError(errorMsg)) {
                invalidate(reason = errorMsg)
                return AuthRefreshResult.Invalidated(errorMsg)
            }
            // Transient failure: the token is kept and the state is only downgraded, so a later
            // refresh can retry.
            stateRef.set(AuthState.Expired)
            notifyListeners(AuthState.Expired, null)
            return AuthRefreshResult.Retryable(errorMsg)
        } finally {
            // Released in finally so that a return or an exception never leaves later refreshes
            // blocked.
            refreshing.set(false)
        }
    }

    fun invalidate(reason: String, scope: String = "") {
        val invalidation = AuthInvalidation(
            reason = reason,
            at = System.currentTimeMillis(),
            scope = scope
        )
        stateRef.set(AuthState.Revoked)
        // The scope is kept only inside the record, while the map key is always "global".
        invalidations["global"] = invalidation
        notifyListeners(AuthState.Revoked, invalidation)
    }

    fun invalidationOf(scope: String): AuthInvalidation? {
        // Falls back to the global invalidation when the scope has no entry of its own.
        return invalidations[scope] ?: invalidations["global"]
    }

    fun clearInvalidation() {
        invalidations.clear()
        val token = tokenRef.get()
        // Without a usable token the state stays Expired rather than Authenticated.
        val state = if (token == null || token.expired(System.currentTimeMillis())) AuthState.Expired else AuthState.Authenticated
        stateRef.set(state)
        notifyListeners(state, null)
    }

    fun requiresLogin(): Boolean {
        return stateRef.get() == AuthState.Revoked
    }

    private fun notifyListeners(state: AuthState, inv: AuthInvalidation?) {
        // Each listener call is wrapped, so one that throws neither stops the others nor reaches
        // the caller.
        listeners.forEach { (_, listener) ->
            runCatching { listener.onChanged(state, inv) }
        }
    }

    private fun isInvalidatingError(message: String): Boolean {
        val lower = message.lowercase()
        // Case-insensitive substring match, so "HTTP 401 Unauthorized" or any message containing
        // "expired" revokes the login.
        return listOf("401", "unauthorized", "invalid_grant", "invalid_token", "expired", "revoked", "登录", "失效", "过期").any { lower.contains(it) }
    }
}
