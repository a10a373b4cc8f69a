/*
 * Auth states with display labels; Revoked means a new login is required.
 */
package com.cyrovio.schedule.core.data.remote

enum class AuthState(val label: String) {
    Unknown("未检查"),
    Authenticated("已登录"),
    Expired("已过期"),
    Revoked("需重新登录")
}
