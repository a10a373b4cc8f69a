/*
 * Two kinds of pushed event: an announcement with id, title and content, or an update naming
 * version code and name.
 */
package com.cyrovio.schedule.core.data

/**
 * 推送下发的事件：公告或版本更新。
 */
sealed class PushNotice {
    data class Announcement(
        val id: String,
        val title: String,
        val content: String
    ) : PushNotice()

    data class Update(
        val versionCode: Int,
        val versionName: String,
        val title: String,
        val message: String
    ) : PushNotice()
}
