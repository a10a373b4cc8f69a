package com.cyrovio.schedule.core.data.sync

/**
 * 冲突合并规则的预设。
 *
 * 双方都改过同一字段时即为冲突，冲突时怎么办，用这套预设说了算。
 */
enum class MergeStrategy(val label: String, val description: String) {
    /** 比较两边的修改时间，晚的那边胜出。 */
    NewestWins("最新修改优先", "同一个字段两边都改过，取修改时间较晚的一侧"),

    /** 冲突时一律保留本机的内容。 */
    LocalWins("以本机为准", "冲突时一律保留本机的内容"),

    /** 冲突时一律保留对方设备的内容。 */
    RemoteWins("以对方为准", "冲突时一律保留对方设备的内容"),

    /** 把所有冲突都列出来，等用户逐字段选。 */
    Manual("逐字段手动选择", "所有冲突都列出来，由你逐字段决定保留哪一侧"),
}
