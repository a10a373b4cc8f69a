package com.cyrovio.schedule.compose

/**
 * Preview shown in the restore confirmation dialog.
 */
internal data class RestorePreviewView(
    val createdAt: Long,
    val totalKeys: Int,
    val rejectedKeys: Int,
    val categories: List<Pair<String, Int>>,
    val json: String
)
