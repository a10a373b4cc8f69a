/*
 * Groups one conflicting record's id, title and entity kind with its per-field conflict rows for
 * display.
 */
package com.cyrovio.schedule.compose.sync

import com.cyrovio.schedule.core.data.sync.SyncEntityKind

data class SyncConflictCardUi(
    val recordId: String,
    val title: String,
    val kind: SyncEntityKind,
    val fields: List<SyncConflictFieldUi>,
)
