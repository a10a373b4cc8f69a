package com.cyrovio.schedule.core.data.social

/** 排序 */
enum class ReviewSort(val label: String) { HELPFUL("最有帮助"), NEWEST("最新"), HIGHEST("评分最高"), LOWEST("评分最低"), CONTROVERSIAL("争议最大") }
