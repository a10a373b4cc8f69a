/*
 * Event kinds, each with a display label, a priority from 0 to 3 and a merge window in minutes;
 * SocialEvent treats a priority of 2 or more as high.
 */
package com.cyrovio.schedule.core.data.social

enum class SocialEventType(
    val label: String,
    val priority: Int,
    /** 聚合窗口（分钟） */
    val aggregateWindowMinutes: Long,
) {
    LIKE("赞了你的动态", priority = 1, aggregateWindowMinutes = 120),
    COMMENT("评论了你的动态", priority = 2, aggregateWindowMinutes = 90),
    REPLY("回复了你的评论", priority = 2, aggregateWindowMinutes = 90),
    /**
     * MENTION and MATCH have a zero window and the highest priority, 3.
     */
    MENTION("在动态里提到了你", priority = 3, aggregateWindowMinutes = 0),
    JOIN("加入了你的组队", priority = 2, aggregateWindowMinutes = 240),
    MATCH("想和你成为学习搭子", priority = 3, aggregateWindowMinutes = 0),
    REVIEW_LIKE("赞了你的课程评价", priority = 1, aggregateWindowMinutes = 180),
    REVIEW_REPLY("回复了你的课程评价", priority = 2, aggregateWindowMinutes = 120),
    FOLLOW("关注了你", priority = 1, aggregateWindowMinutes = 240),
    SYSTEM("系统通知", priority = 0, aggregateWindowMinutes = 1440);
}
