/*
 * Display-ready card for one board post, bundling identity, author labelling, text, engagement
 * counts and moderation flags, with times already formatted as text.
 */
package com.cyrovio.schedule.core.data.social

/**
 * As a data class, equality covers every field, so changing one count gives a distinct card.
 */
data class BoardPostCard(
    val postId: String,
    val topicId: String,
    val topicName: String,
    val authorLabel: String,
    val masked: Boolean,
    val isMine: Boolean,
    val canModerate: Boolean,
    val title: String,
    val excerpt: String,
    val body: String,
    val createdAtText: String,
    val lastActivityText: String,
    val tags: List<String>,
    val likes: Int,
    val likedByMe: Boolean,
    val favorite: Boolean,
    val commentCount: Int,
    val viewCount: Int,
    val pinned: Boolean,
    val essence: Boolean,
    val status: PostStatus,
    val images: Int,
    val hotLabel: String?,
)
