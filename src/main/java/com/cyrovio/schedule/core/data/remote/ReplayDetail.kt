/*
 * Pairs one replayed offline operation with its success flag and error text, which is empty by
 * default.
 */
package com.cyrovio.schedule.core.data.remote

data class ReplayDetail(
    val operation: OfflineOperation,
    val success: Boolean,
    val error: String = "",
)
