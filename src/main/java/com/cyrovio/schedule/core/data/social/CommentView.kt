/*
 * Holds a comment ready for display, keeping times as text, a floor number, a like count, and
 * per-viewer flags such as likedByMe and canModerate; parentId and replyToName may be null.
 */
package com.cyrovio.schedule.core.data.social

data class CommentView(
    val commentId: String,
    val postId: String,
    val parentId: String?,
    val authorLabel: String,
    val masked: Boolean,
    val body: String,
    val createdAtText: String,
    val likes: Int,
    val likedByMe: Boolean,
    val status: CommentStatus,
    val floor: Int,
    val replyToName: String?,
    val canModerate: Boolean
)
