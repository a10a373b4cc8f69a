/*
 * Lists goal categories, each pairing a Chinese display label with the default unit for measuring
 * that goal's progress.
 */
package com.cyrovio.schedule.core.data.study

/**
 * 目标类型分类
 */
enum class GoalCategory(val label: String, val defaultUnit: String) {
    STUDY_TIME("学习时长", "小时"),
    ASSIGNMENT("完成作业", "份"),
    READING("读书", "本"),
    EXAM("通过考试", "门"),
    FITNESS("运动打卡", "次"),
    SKILL("技能训练", "项"),
    HABIT("习惯养成", "天"),
    CUSTOM("自定义", "次"),
}
