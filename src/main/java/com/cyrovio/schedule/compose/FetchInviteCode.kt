package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.PointsApi

internal suspend fun fetchInviteCode(points: PointsApi): String? {
    val r = points.inviteCode()
    // Null means the request failed. An empty string means success without a code.
    return if (r.ok) r.inviteCode ?: "" else null
}
