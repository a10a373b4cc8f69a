/*
 * Storage keys for the cached points summary, logs and invite code.
 */
package com.cyrovio.schedule.core.data

/** 积分中心本地缓存 key。 */
object PointsCacheKeys {
    const val SUMMARY = "points_summary"
    const val LOGS = "points_logs"
    const val INVITE_CODE = "points_invite_code"
}
