/*
 * Enumerates courier companies, each with a Chinese display label, plus a catch-all OTHER.
 */
package com.cyrovio.schedule.core.data.campus

/**
 * 快递公司类型
 */
enum class ExpressCompany(val label: String) {
    SF("顺丰"),
    JD("京东"),
    ZTO("中通"),
    YTO("圆通"),
    STO("申通"),
    YUNDA("韵达"),
    EMS("邮政 EMS"),
    OTHER("其他")
}
