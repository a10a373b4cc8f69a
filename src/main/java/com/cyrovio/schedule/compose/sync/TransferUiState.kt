/*
 * Immutable state for a transfer UI: a scope chosen from five default options, a generated
 * package's code, expiry and checksum, its target device, and the progress, error and result of
 * importing text.
 */
package com.cyrovio.schedule.compose.sync

import com.cyrovio.schedule.core.data.sync.TransferScope

data class TransferUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val scope: TransferScope = TransferScope.Full,
    val scopeOptions: List<TransferScope> = listOf(
        TransferScope.Full,
        TransferScope.Courses,
        TransferScope.Events,
        TransferScope.Exams,
        TransferScope.Settings,
    ),
    val code: String = "",
    val packageId: String = "",
    val rowCount: Int = 0,
    val expiresAt: Long = 0L,
    val remainingLabel: String = "",
    val checksum: String = "",
    val targetDeviceId: String = "",
    val targetDeviceName: String = "",
    val generating: Boolean = false,
    val importText: String = "",
    val importing: Boolean = false,
    val importError: String? = null,
    val importedCount: Int = 0,
    val importMessage: String = "",
) {
    /**
     * True only when code holds non-whitespace text, so the default empty code means no package,
     * whatever packageId holds.
     */
    val hasPackage: Boolean get() = code.isNotBlank()
}
