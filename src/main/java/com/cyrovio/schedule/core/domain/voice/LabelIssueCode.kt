/*
 * Problem codes used by LabelIssue, each carrying a short Chinese name.
 */
package com.cyrovio.schedule.core.domain.voice

enum class LabelIssueCode(val label: String) {
    EmptySet("空集合"),
    MissingName("缺名称"),
    DuplicateLabel("重复标签"),
    TooLong("标签过长"),
    MissingHint("缺操作提示"),
    TooManyItems("项数过多"),
}
