/*
 * Draws one preset address as a row whose data is fixed when it is built, and is called like a
 * composable function. A weighted column takes the leftover width for the labels, leaving the slot
 * button and the delete text at their natural size. Both actions launch coroutines on the given
 * scope and pass along the shared loading, presets and message states.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 预设地址行，可切换常用/备用或删除，删除后刷新列表
internal class XxtPresetAddressRow(
    private val backdrop: Backdrop,
    private val address: XxtApi.XxtPresetAddress,
    private val scope: CoroutineScope,
    private val client: ApiClient,
    private val base: String,
    private val sid: String,
    private val xxt: XxtApi,
    private val loadingState: MutableState<Boolean>,
    private val presetsState: MutableState<XxtApi.XxtPresets>,
    private val messageState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Falls back from title to text to id; for example, an empty title with the text
                // "Gate 3" shows "Gate 3".
                val title = address.title.ifEmpty { address.text.ifEmpty { address.id } }
                // Only the exact slot "backup" counts as backup; any other value, even an empty
                // one, is labelled as common.
                val slotLabel = if (address.slot == "backup") "备用" else "常用"
                T("$title（$slotLabel）", xxtTextPrimary, 13, FontWeight.Bold)
                T("${address.latitude}, ${address.longitude}  ${address.text}", xxtTextHelper, 11)
            }
            XxtMiniButton(
                backdrop,
                if (address.slot == "backup") "设为常用" else "设为备用",
                {
                    // Click handlers are not suspending, so the slot change runs in a coroutine on
                    // the passed scope.
                    scope.launch {
                        setPresetAddressSlot(
                            client, base, sid, scope, loadingState,
                            presets = xxt,
                            address = address,
                            presetsState = presetsState,
                            messageState = messageState,
                        )
                    }
                },
            )
            Spacer(Modifier.width(6.dp))
            T("删除", xxtWarn, 12, modifier = Modifier.clickable {
                scope.launch {
                    // The reload follows the delete in the same coroutine, so it starts only after
                    // the delete call returns.
                    xxt.delPresetAddress(address.id)
                    xxtPresetsScreenLoad(scope, loadingState, xxt, presetsState, messageState)
                }
            })
        }
    }
}
