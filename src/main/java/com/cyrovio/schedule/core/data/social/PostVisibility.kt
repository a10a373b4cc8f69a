/*
 * Enumerates the audiences a post can be shown to, each carrying a display label.
 */
package com.cyrovio.schedule.core.data.social

enum class PostVisibility(val label: String) {
    PUBLIC("公开"),
    TOPIC_ONLY("话题内"),
    PRIVATE("仅自己")
}
