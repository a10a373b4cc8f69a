package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.PointsApi

/**
 * 拉取本账号邀请码。请求失败时返回 null；成功但没有邀请码时返回空串。
 */
internal suspend fun fetchInviteCode(points: PointsApi): String? {
    val result = points.inviteCode()
    // An empty string means no code, kept distinct from null, which means failure.
    return if (result.ok) result.inviteCode ?: "" else null
}
