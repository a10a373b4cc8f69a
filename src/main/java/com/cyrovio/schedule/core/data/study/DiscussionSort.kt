package com.cyrovio.schedule.core.data.study

/** 讨论区排序：热门 / 最新 / 回复最多 / 未读优先。 */
enum class DiscussionSort(val label: String) {
    HOT("热门"),
    NEWEST("最新"),
    REPLY("回复最多"),
    UNREAD("未读优先"),
}
