/*
 * Carries a transfer validation result as overall and per-check flags plus messages; defaults
 * describe a passing result.
 */
package com.cyrovio.schedule.core.data.sync

data class TransferValidation(
    val ok: Boolean = true,
    val expired: Boolean = false,
    val checksumOk: Boolean = true,
    val schemaCompatible: Boolean = true,
    val targetMatched: Boolean = true,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
)
