/*
 * Immutable view of one classmate for display: profile fields, permission flags and visible
 * contacts, plus two derived getters for the relation label and for whether any contact exists.
 */
package com.cyrovio.schedule.core.data.social

/** 同学名片 */
data class ClassmateCard(
    val personId: String,
    val displayName: String,
    val masked: Boolean,
    val relation: ClassmateRelation,
    val className: String?,
    val major: String?,
    val grade: Int?,
    val bio: String?,
    val sharedCourses: List<String>,
    val commonTags: List<String>,
    val studentIdMasked: String?,
    val contacts: List<VisibleContact>,
    val contactHint: String?,
    val canSeeSchedule: Boolean,
    val canMessage: Boolean,
    val canInviteStudy: Boolean,
    val lastActiveText: String,
    val avatarText: String,
    val mutualFriends: Int,
    val isBlocked: Boolean,
) {
    val relationLabel: String get() = relation.label
    /**
     * True whenever contacts holds at least one entry; contactHint is not considered.
     */
    val hasContact: Boolean get() = contacts.isNotEmpty()
}
