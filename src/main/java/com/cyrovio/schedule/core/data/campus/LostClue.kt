/*
 * Holds one lost-item clue as an immutable value; the optional fields default to empty, null, zero
 * or OPEN.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

data class LostClue(
    val id: String,
    val title: String,
    val description: String,
    val category: LostClueCategory,
    val location: String = "",
    val occurredAt: LocalDateTime? = null,
    val contact: String = "",
    val rewardCents: Long = 0,
    val state: LostClueState = LostClueState.OPEN,
    val isMine: Boolean = false
)
