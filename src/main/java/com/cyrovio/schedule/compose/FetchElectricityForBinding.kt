/*
 * Fetches electricity for a saved binding's campus and room, passing an empty final argument.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.LifeServiceApi

internal suspend fun fetchElectricityForBinding(
    api: LifeServiceApi,
    binding: DormBinding,
    building: LifeServiceApi.Building,
) = api.fetchElectricity(binding.campus, building, binding.room, "")
