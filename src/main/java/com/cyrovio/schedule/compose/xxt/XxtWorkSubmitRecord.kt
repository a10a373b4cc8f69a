/*
 * Holds one submission entry: its order, optional time and score, and state text.
 */
package com.cyrovio.schedule.compose.xxt

internal data class XxtWorkSubmitRecord(
    val order: Int,
    val submittedAtMillis: Long?,
    val score: Double?,
    val state: String,
)
