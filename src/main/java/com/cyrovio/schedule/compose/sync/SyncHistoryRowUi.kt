/*
 * Carries one sync run row's display data: preformatted text labels alongside the raw direction,
 * status, record count and byte size.
 */
package com.cyrovio.schedule.compose.sync

import com.cyrovio.schedule.core.data.sync.SyncDirection
import com.cyrovio.schedule.core.data.sync.SyncRunStatus

/**
 * Only the first six fields are required; error, time, counts and retry flags default to absent,
 * empty, zero or false.
 */
data class SyncHistoryRowUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val direction: SyncDirection,
    val status: SyncRunStatus,
    val statusLabel: String,
    val errorLabel: String? = null,
    val timeLabel: String = "",
    val records: Int = 0,
    val bytes: Long = 0L,
    val retryable: Boolean = false,
    val retrying: Boolean = false,
)
