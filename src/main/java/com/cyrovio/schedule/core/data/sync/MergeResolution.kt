/*
 * Names every row-level merge outcome with its display label, including rows present on only one
 * side.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 行级合并结论：这一行最终该怎么处理。
 */
enum class MergeResolution(
    /** 展示用的动作名。 */
    val label: String,
) {
    Merged("已合并"),
    KeptLocal("保留本机"),
    KeptRemote("保留对方"),
    BothDeleted("双方均已删除"),
    Deferred("等待选择"),

    // 仅一侧存在的行。
    AddedLocal("仅本机有"),
    AddedRemote("仅对方有"),
}
