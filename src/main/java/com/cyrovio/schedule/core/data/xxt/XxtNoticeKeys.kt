/*
 * Holds the alternative field names a notice item may use, with one list per field, for the
 * parsers to look up. ALL joins every group in declaration order, and ALL_LOWER is its lowercased
 * set.
 */
package com.cyrovio.schedule.core.data.xxt

import java.util.Locale

/** 学习通消息项的候选字段键。 */
object XxtNoticeKeys {
    val ID = listOf("id", "noticeId", "msgId", "messageId", "uuid", "key")
    val TYPE = listOf("type", "msgType", "noticeType", "category", "kind")
    val TITLE = listOf("title", "subject", "noticeTitle", "name")
    val BODY = listOf("body", "content", "noticeContent", "text", "summary", "desc")
    val CREATED = listOf(
        "createdAtMillis", "createdAt", "sendTime", "sendAt",
        "createTime", "time", "timestamp", "publishTime", "date",
    )
    val READ = listOf("read", "isRead", "hasRead", "readStatus", "readFlag")
    val COURSE = listOf("courseName", "course", "courseTitle")
    val ACTION = listOf("actionUrl", "url", "link", "shareUrl", "jumpUrl", "targetUrl")

    /**
     * The groups share no key, so ALL has no duplicates and each name belongs to exactly one
     * field.
     */
    val ALL = ID + TYPE + TITLE + BODY + CREATED + READ + COURSE + ACTION

    /** 所有已知键的小写集合。 */
    val ALL_LOWER: Set<String> = ALL.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
}
