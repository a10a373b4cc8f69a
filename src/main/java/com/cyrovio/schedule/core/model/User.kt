/*
 * Holds a student ID and password, plus an optional real name and an optional kqPassword.
 */
package com.cyrovio.schedule.core.model

data class User(
    val studentId: String,
    val password: String,
    val realName: String? = null,
    val kqPassword: String? = null,
)
