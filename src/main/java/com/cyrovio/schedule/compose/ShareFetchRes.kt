/*
 * Holds a share-fetch outcome with nickname and JSON; unset fields stay empty.
 */
package com.cyrovio.schedule.compose

internal data class ShareFetchRes(
    val success: Boolean,
    val nickname: String = "",
    val shareJson: String = "",
    val message: String = ""
)
