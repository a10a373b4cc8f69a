/*
 * Six fixed categories, each pairing a constant with its Chinese display label; ALL is declared
 * first.
 */
package com.cyrovio.schedule.compose.life

enum class DirectoryCategory(val label: String) {
    ALL("全部"),
    DINING("餐饮"),
    TEACHING("教学"),
    ADMIN("行政"),
    MEDICAL("医疗"),
    SPORTS("运动")
}
