/*
 * Holds one app-wide Compose state switch, true at start, checked before any haptic plays.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object DsHapticController {
    val enabled: MutableState<Boolean> = mutableStateOf(true)

    fun setEnabled(value: Boolean) {
        enabled.value = value
    }
}
