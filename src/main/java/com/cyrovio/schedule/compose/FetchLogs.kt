/*
 * Fetches points logs by calling PointsApi.logs with a fixed argument of 50.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.PointsApi

internal suspend fun fetchLogs(points: PointsApi): PointsApi.LogsResult = points.logs(50)
