/*
 * Renders one preset address entry of a lazy list. It picks the address at the given index and
 * wraps PresetAddressContent in an XxtCard drawn over the backdrop.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PresetAddressItem(
    index: Int,
    items: List<XxtApi.XxtPresetAddress>,
    backdrop: Backdrop,
    scope: CoroutineScope,
    client: ApiClient,
    base: String,
    sid: String,
    xxt: XxtApi,
    loading: MutableState<Boolean>,
    presets: MutableState<XxtApi.XxtPresets>,
    message: MutableState<String>,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val address = items[index]
    XxtCard(backdrop) {
        // Hands the shared loading, presets and message states straight through so the content can
        // update them.
        PresetAddressContent(backdrop, address, scope, client, base, sid, xxt, loading, presets, message)
    }
}
