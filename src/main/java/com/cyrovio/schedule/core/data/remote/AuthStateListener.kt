/*
 * Callback receiving the new state and, on revocation, its invalidation record.
 */
package com.cyrovio.schedule.core.data.remote

/** 状态变化通知 */
fun interface AuthStateListener {
    fun onChanged(state: AuthState, invalidation: AuthInvalidation?)
}
