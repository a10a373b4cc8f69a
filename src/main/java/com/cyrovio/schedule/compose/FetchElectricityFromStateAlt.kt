package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.LifeServiceApi

// "K" queries the air-conditioner meter instead of the room meter.
internal suspend fun fetchElectricityFromStateAlt(
    api: LifeServiceApi,
    building: LifeServiceApi.Building,
    campusState: MutableState<String>,
    roomState: MutableState<String>,
) = api.fetchElectricity(campusState.value, building, roomState.value, "K")
