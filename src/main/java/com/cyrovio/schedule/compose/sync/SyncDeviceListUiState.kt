/*
 * Immutable device list state: loading flag, error text, devices, and a nullable syncing device
 * id.
 */
package com.cyrovio.schedule.compose.sync

data class SyncDeviceListUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val devices: List<SyncDeviceUi> = emptyList(),
    val syncingDeviceId: String? = null
)
