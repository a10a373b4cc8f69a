/*
 * Calls loadXxtFeed with force set to true for the given sections, passing the same API and UI
 * state.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi

private suspend fun refreshXxtFeed(sections: Set<XxtSection>, xxt: XxtApi, state: MutableState<XxtUiState>) {
    loadXxtFeed(sections, xxt, state, force = true)
}
