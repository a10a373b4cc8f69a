/*
 * Holds one board topic's name, description, counts and display flags; counts and accentIndex
 * default to zero.
 */
package com.cyrovio.schedule.core.data.social

data class BoardTopic(
    val id: String,
    val name: String,
    val description: String,
    val emojiKey: String = "",
    val postCount: Int = 0,
    val followerCount: Int = 0,
    val pinned: Boolean = false,
    val accentIndex: Int = 0,
)
