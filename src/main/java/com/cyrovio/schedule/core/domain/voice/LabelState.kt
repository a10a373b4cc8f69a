/*
 * Fourteen states as Chinese and English pairs, covering selection, checking, reading progress,
 * loading, errors and expansion.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * State with its Chinese and English wording. [Current] 标记当前项。
 */
enum class LabelState(val zh: String, val en: String) {
    Selected("已选中", "selected"),
    Checked("已勾选", "checked"),
    Unchecked("未勾选", "not checked"),
    /**
     * The English wording says reading rather than playing.
     */
    Playing("正在朗读", "reading"),
    Paused("已暂停", "paused"),
    Finished("已读完", "finished"),
    Skipped("已跳过", "skipped"),
    Disabled("已禁用", "disabled"),
    Loading("加载中", "loading"),
    Empty("空", "empty"),
    Error("有错误", "error"),
    Expanded("已展开", "expanded"),
    Collapsed("已折叠", "collapsed"),
    Current("当前", "current"),
}
