/*
 * Immutable record of one study material; only id, title and both timestamps lack defaults.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime

data class StudyMaterial(
    val id: String,
    val title: String,
    val kind: MaterialKind = MaterialKind.DOC,
    val courseName: String = "",
    val tags: List<String> = emptyList(),
    val body: String = "",
    val link: String = "",
    val author: String = "",
    val sizeLabel: String = "",
    val pages: Int = 0,
    val favorite: Boolean = false,
    val readState: MaterialReadState = MaterialReadState.UNREAD,
    val rating: Int = 0,
    val colorIndex: Int = 0,
    val addedAt: LocalDateTime,
    val updatedAt: LocalDateTime,
) {
    fun isFavorite(): Boolean = favorite
    /**
     * Joins title, course, tags, author and body with single spaces, so an empty course still
     * leaves two spaces after the title.
     */
    fun searchableText(): String = listOf(title, courseName, tags.joinToString(" "), author, body).joinToString(" ")
}
