/*
 * Learning-goal tags, each carrying a fixed Chinese display label.
 */
package com.cyrovio.schedule.core.data.social

/** 学习目标标签。 */
enum class BuddyGoal(val label: String) {
    EXAM("备考"),
    GPA("提绩点"),
    HABIT("养习惯"),
    PROJECT("做项目"),
    CERTIFICATE("考证"),
    LANGUAGE("语言"),
}
