/*
 * Pairs a BuddyMatcher with a success flag and message; peerId and candidate stay null unless
 * supplied.
 */
package com.cyrovio.schedule.core.data.social

data class BuddyMutation(
    val matcher: BuddyMatcher,
    val ok: Boolean,
    val message: String,
    val peerId: String? = null,
    val candidate: MatchCandidate? = null,
)
