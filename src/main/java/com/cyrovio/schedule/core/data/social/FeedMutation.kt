/*
 * Carries an updated feed, success flag, message and count of changes.
 */
package com.cyrovio.schedule.core.data.social

data class FeedMutation(
    val feed: NotificationFeed,
    val ok: Boolean,
    val message: String,
    val changed: Int = 0,
)
