/*
 * Fixed set of campus categories, each carrying its display label.
 */
package com.cyrovio.schedule.core.data.campus

/** 校园分类 */
enum class CampusCategory(val label: String) {
    ALL("全部"),
    DINING("餐饮"),
    TEACHING("教学"),
    ADMIN("行政"),
    MEDICAL("医疗"),
    LIBRARY("阅读"),
    SPORTS("运动"),
    LOGISTICS("快递"),
    DORM("住宿"),
    SERVICE("生活服务")
}
