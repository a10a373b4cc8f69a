/*
 * Passes a campus and force flag straight to the API's building lookup.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.LifeServiceApi

internal suspend fun fetchBuildingList(
    api: LifeServiceApi,
    campus: String,
    force: Boolean,
) = api.fetchBuildings(campus, force)
