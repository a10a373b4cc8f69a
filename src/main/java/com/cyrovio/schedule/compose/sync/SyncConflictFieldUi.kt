/*
 * Describes one conflicting field for display: its key and label, local and remote values as text,
 * the current choice, a recommended choice and a reason string.
 */
package com.cyrovio.schedule.compose.sync

import com.cyrovio.schedule.core.data.sync.FieldChoice

data class SyncConflictFieldUi(
    val field: String,
    val label: String,
    val localValue: String,
    val remoteValue: String,
    val choice: FieldChoice,
    val recommended: FieldChoice,
    val reason: String,
)
