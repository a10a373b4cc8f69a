/*
 * Queries the room reading, then the air-conditioner reading, for the room in campusState and
 * roomState. If both fail it shows the joined errors and stops. Otherwise it saves nb, leaves edit
 * mode and publishes both readings, either of which may be null.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.LifeServiceApi
import com.cyrovio.schedule.core.storage.AppPreferences

// Queries room and air-conditioner meters; the binding is saved only if at least one succeeds.
internal suspend fun refreshElectricity(
    api: LifeServiceApi,
    onSessionLost: () -> Unit,
    prefs: AppPreferences,
    nb: DormBinding,
    target: LifeServiceApi.Building,
    campusState: MutableState<String>,
    roomState: MutableState<String>,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    bindingState: MutableState<DormBinding?>,
    editModeState: MutableState<Boolean>,
    roomInfoState: MutableState<LifeServiceApi.ElectricityInfo?>,
    acInfoState: MutableState<LifeServiceApi.ElectricityInfo?>,
) {
    // Each failed query adds one labelled entry, so this ends with zero, one or two messages.
    val errors = mutableListOf<String>()
    var rInfo: LifeServiceApi.ElectricityInfo? = null
    var acI: LifeServiceApi.ElectricityInfo? = null

    try {
        rInfo = withLifeSessionRetry(api) {
            fetchElectricityFromState(
                api = api,
                building = target,
                campusState = campusState,
                roomState = roomState,
            )
        }
    } catch (error: Exception) {
        errors += "房间：${electricityFailureText(api, error)}"
        // This runs per failed query, so onSessionLost can be called twice in one refresh.
        if (api.electricityFailureOf(error) == LifeServiceApi.ElectricityFailure.UNAUTHORIZED) {
            onSessionLost()
        }
    }

    // Runs even when the room query failed, so a partial result can still be saved.
    try {
        acI = withLifeSessionRetry(api) {
            fetchElectricityFromStateAlt(
                api = api,
                building = target,
                campusState = campusState,
                roomState = roomState,
            )
        }
    } catch (error: Exception) {
        errors += "空调：${electricityFailureText(api, error)}"
        if (api.electricityFailureOf(error) == LifeServiceApi.ElectricityFailure.UNAUTHORIZED) {
            onSessionLost()
        }
    }

    // Both null means both queries failed; the two entries are joined with "；" after a fixed
    // prefix.
    if (rInfo == null && acI == null) {
        errorState.value = "电费查询失败：" + errors.joinToString("；")
        loadingState.value = false
        return
    }

    // Saved as four "|"-joined fields in the order campus, building id, building name, room.
    prefs.putString(
        "life_room_binding",
            "${nb.campus}|${nb.buildingId}|${nb.buildingName}|${nb.room}",
        )
        bindingState.value = nb
        editModeState.value = false

        roomInfoState.value = rInfo
        acInfoState.value = acI

        // Only one query failed here, so its message is shown while the other reading is kept.
        if (errors.isNotEmpty()) {
            errorState.value = errors.joinToString("；")
        }
        loadingState.value = false
}
