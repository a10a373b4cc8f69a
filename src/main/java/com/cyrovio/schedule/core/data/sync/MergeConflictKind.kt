package com.cyrovio.schedule.core.data.sync

/** 冲突类型。 */
enum class MergeConflictKind(
    /** 展示用的名字。 */
    val label: String,
) {
    /** 两侧都有值且不同。 */
    ValueDiffers("取值不同"),

    /** 一边删除一边修改。 */
    DeleteVsModify("一边删除一边修改"),

    /** 一侧缺该字段。 */
    FieldMissing("一边缺少该字段"),
}
