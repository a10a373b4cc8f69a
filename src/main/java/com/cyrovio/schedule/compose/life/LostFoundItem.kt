/*
 * Describes one lost-and-found post; time is plain text, imageLabel defaults to empty, and mine
 * and claimed default to false.
 */
package com.cyrovio.schedule.compose.life

data class LostFoundItem(
    val id: String,
    val title: String,
    val description: String,
    val category: LostFoundCategory,
    val location: String,
    val time: String,
    val contact: String,
    val imageLabel: String = "",
    val mine: Boolean = false,
    val claimed: Boolean = false
)
