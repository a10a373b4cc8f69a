/*
 * Holds the sync history screen's state: the rows for the selected scope plus summary counts and a
 * byte total, with loading and error flags.
 */
package com.cyrovio.schedule.compose.sync

/**
 * The defaults describe an idle, error-free, empty list under the All scope.
 */
data class SyncHistoryUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val rows: List<SyncHistoryRowUi> = emptyList(),
    val scope: SyncHistoryScope = SyncHistoryScope.All,
    val totalCount: Int = 0,
    val successCount: Int = 0,
    val failedCount: Int = 0,
    val runningCount: Int = 0,
    val totalBytes: Long = 0L,
)
