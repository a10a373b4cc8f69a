package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.PointsApi

/**
 * 拉取账号积分摘要。
 * Thin wrapper that returns the Summary with no error mapping.
 */
internal suspend fun fetchSummary(points: PointsApi): PointsApi.Summary = points.summary()
