/*
 * Fetches electricity for the campus and room currently held in Compose state, reading both values
 * once and passing an empty final argument.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.LifeServiceApi

internal suspend fun fetchElectricityFromState(
    api: LifeServiceApi,
    building: LifeServiceApi.Building,
    campusState: MutableState<String>,
    roomState: MutableState<String>,
) = api.fetchElectricity(campusState.value, building, roomState.value, "")
