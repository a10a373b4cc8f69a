/*
 * A chip identified by key, with a label and an optional count that defaults to null.
 */
package com.cyrovio.schedule.compose.social

data class SocialChip(
    val key: String,
    val label: String,
    val count: Int? = null,
)
