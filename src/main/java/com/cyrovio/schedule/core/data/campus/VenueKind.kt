/*
 * Categorises a venue by sport, each constant carrying a short Chinese label.
 */
package com.cyrovio.schedule.core.data.campus

/** 体育场馆类型。 */
enum class VenueKind(val label: String) {
    BASKETBALL("篮球"),
    BADMINTON("羽毛球"),
    FOOTBALL("足球"),
    TENNIS("网球"),
    TABLE_TENNIS("乒乓球"),
    SWIM("游泳"),
    GYM("健身房"),
    TRACK("田径场"),
    MULTI("综合馆")
}
