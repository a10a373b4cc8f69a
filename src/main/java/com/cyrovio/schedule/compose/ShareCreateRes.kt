/*
 * Holds a share-creation outcome; fields besides success default to empty strings.
 */
package com.cyrovio.schedule.compose

internal data class ShareCreateRes(
    val success: Boolean,
    val code: String = "",
    val ownerToken: String = "",
    val shareText: String = "",
    val message: String = ""
)
