/*
 * Enumerates dish categories, each carrying a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class DiningCategory(val label: String) {
    STAPLE("盖饭"),
    NOODLE("面食"),
    SOUP("汤羹"),
    HOTPOT("小火锅"),
    BBQ("烧腊"),
    DESSERT("甜品"),
    DRINK("饮品"),
    HALAL("清真"),
    VEGETARIAN("素食")
}
