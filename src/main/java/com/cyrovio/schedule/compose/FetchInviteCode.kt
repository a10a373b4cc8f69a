/*
 * Turns the result of PointsApi.inviteCode into one nullable string, decided by its ok flag.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.PointsApi

/**
 * 拉取本账号邀请码。请求失败时返回 null；成功但没有邀请码时返回空串。
 */
internal suspend fun fetchInviteCode(points: PointsApi): String? {
    val r = points.inviteCode()
    return if (r.ok) r.inviteCode ?: "" else null
}
