package com.cyrovio.schedule.core.data.remote

/** 排队意图分类（选课 / 退课 / 评教 / 同步 / 反馈 / 其他）。 */
enum class OperationKind(val label: String) {
    /**
     * Names are stored by OfflineQueueCodec; renaming one makes old lines decode as Other.
     */
    Enroll("选课"),
    Drop("退课"),
    Eval("评教"),
    Sync("同步"),
    Feedback("反馈"),
    Other("其他"),
}
