/*
 * Holds one user's signup for an activity, with state, optional check-in time and granted credit.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

data class SignupRecord(
    val id: String,
    val activityId: String,
    val state: SignupState,
    val signedAt: LocalDateTime,
    val checkedInAt: LocalDateTime? = null,
    val creditGranted: Double = 0.0,
    val note: String = "",
    /** 报名人的标识，默认为 "me"。 */
    val userKey: String = "me",
)
