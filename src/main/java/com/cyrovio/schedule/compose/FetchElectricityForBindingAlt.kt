package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.LifeServiceApi

// "K" queries the air-conditioner meter instead of the room meter.
internal suspend fun fetchElectricityForBindingAlt(
    api: LifeServiceApi,
    binding: DormBinding,
    building: LifeServiceApi.Building,
) = api.fetchElectricity(binding.campus, building, binding.room, "K")
