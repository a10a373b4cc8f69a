/*
 * Fetches the points summary through the view model's core points API.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.PointsApi

suspend fun fetchPointsSummary(model: AppViewModel): PointsApi.Summary =
    model.core.pointsApi.summary()
