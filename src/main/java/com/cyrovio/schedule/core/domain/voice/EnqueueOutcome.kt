/*
 * Carries an item's acceptance flag, an optional evicted id and a reason; rejected simply negates
 * accepted.
 */
package com.cyrovio.schedule.core.domain.voice

data class EnqueueOutcome(
    val accepted: Boolean,
    val itemId: String,
    val evictedId: String? = null,
    val reason: String = ""
) {
    val rejected: Boolean get() = !accepted
}
