/*
 * Orderings a board list can use, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.social

enum class BoardSort(val label: String) {
    HOT("热门"),
    NEWEST("最新"),
    ACTIVE("最新回复"),
    ESSENCE("精华"),
}
