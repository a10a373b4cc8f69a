package com.cyrovio.schedule.core.data.sync

/**
 * 用户对单个冲突字段的选择。
 */
enum class FieldChoice(val label: String) {
    /** 保留本机。 */
    KeepLocal("保留本机"),

    /** 保留对方。 */
    KeepRemote("保留对方"),

    /** 两者都保留。 */
    KeepBoth("两者都保留"),
}
