/*
 * Deletes one preset address on the server by its id, then calls loadPresets so both preset lists
 * in state are reloaded.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope

private suspend fun delPresetAddress(
    xxt: XxtApi,
    address: XxtApi.XxtPresetAddress,
    scope: CoroutineScope,
    presetAddresses: MutableState<List<XxtApi.XxtPresetAddress>>,
    presetPictures: MutableState<List<XxtApi.XxtPresetPicture>>
) {
    xxt.delPresetAddress(address.id)
    loadPresets(scope, xxt, presetAddresses, presetPictures)
}
