package com.cyrovio.schedule.compose.xxt

/**
 * Bundles a feed's UI state with its refresh callback.
 */
internal class XxtFeed(
    val state: XxtUiState,
    val refresh: () -> Unit,
)
