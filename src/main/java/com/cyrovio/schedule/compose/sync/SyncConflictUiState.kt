package com.cyrovio.schedule.compose.sync

import com.cyrovio.schedule.core.data.sync.MergeStrategy

/**
 * Defaults describe an idle screen with no cards and NewestWins strategy; resolveError stays
 * separate from the load error.
 */
data class SyncConflictUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val conflicts: List<SyncConflictCardUi> = emptyList(),
    val strategy: MergeStrategy = MergeStrategy.NewestWins,
    val resolving: Boolean = false,
    val resolveError: String? = null
) {
    // Number of conflicting fields across all cards whose choice equals the recommended one
    val defaultChoiceCount: Int
        get() = conflicts.sumOf { card ->
            card.fields.count { it.choice == it.recommended }
        }
}
