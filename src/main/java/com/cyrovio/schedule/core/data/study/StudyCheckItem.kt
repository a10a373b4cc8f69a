package com.cyrovio.schedule.core.data.study

/** 可勾选检查项（作业步骤 / 备考清单 / 备赛阶段）。 */
data class StudyCheckItem(
    val id: String,
    val label: String,
    val done: Boolean = false,
    /** 备注（如"已交百度网盘"）。 */
    val note: String? = null,
) {
    /** 翻转完成状态。 */
    fun toggle(): StudyCheckItem = copy(done = !done)

    /** 写入一条备注（空串清空）。 */
    fun annotate(text: String?): StudyCheckItem =
        copy(note = text?.takeIf { it.isNotBlank() })
}
