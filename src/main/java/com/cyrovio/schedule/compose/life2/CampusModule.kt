/*
 * Lists ten campus service modules, each with a fixed display title and caption. Declaration order
 * sets each module's ordinal and its position in entries.
 */
package com.cyrovio.schedule.compose.life2

enum class CampusModule(val title: String, val caption: String) {
    DIRECTORY("校园黄页", "按分类查找校内地点"),
    CARD("校园卡", "余额、流水与挂失补办"),
    DINING("食堂", "菜谱、排队与人均"),
    DORM("宿舍", "报修、水电与门禁"),
    CLINIC("校医院", "预约挂号与病历"),
    LOGISTICS("快递", "包裹、取件码与驿站"),
    LIBRARY("图书馆", "馆藏、借阅与荐购"),
    ACTIVITY("活动中心", "社团报名与第二课堂"),
    SPORT("体育", "场馆预约与体测标准"),
    EMERGENCY("应急", "紧急电话与一键求助"),
}
