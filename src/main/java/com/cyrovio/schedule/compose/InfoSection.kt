/*
 * Groups InfoBlock entries under a key and title; equality compares all three fields.
 */
package com.cyrovio.schedule.compose

internal data class InfoSection(
    val key: String,
    val title: String,
    val blocks: List<InfoBlock>
)
