/*
 * Fixed set of activity categories, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

/** 活动分类。 */
enum class ActivityCategory(val label: String) {
    LECTURE("讲座"), COMPETITION("竞赛"), VOLUNTEER("志愿服务"),
    CULTURE("文体"), SPORT("体育"), CLUB("社团"), CAREER("就业"), SOCIAL("社交"),
}
