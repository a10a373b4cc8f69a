/*
 * Lists directory sort orders, each carrying a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class DirectorySort(val label: String) {
    DEFAULT("默认"),
    DISTANCE("距离最近"),
    RATING("评分最高"),
    NAME("按名称"),
    CROWD("最不拥挤"),
}
