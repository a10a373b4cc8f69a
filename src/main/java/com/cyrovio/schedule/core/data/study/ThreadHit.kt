/*
 * Bundles a discussion thread with a numeric score and a text snippet.
 */
package com.cyrovio.schedule.core.data.study

data class ThreadHit(
    val thread: DiscussionThread,
    val score: Double,
    val snippet: String,
)
