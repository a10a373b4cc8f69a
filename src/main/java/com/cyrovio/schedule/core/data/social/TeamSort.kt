/*
 * Enumerates the available sort options, each paired with a Chinese label string.
 */
package com.cyrovio.schedule.core.data.social

/** 排序选项。 */
enum class TeamSort(val label: String) {
    SOONEST("最早出发"),
    SEATS("余位最多"),
    NEWEST("最新发布"),
    HOT("最热门"),
    KIND("按类型"),
}
