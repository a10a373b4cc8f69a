/*
 * Emergency situations, each with a Chinese title and a note on when it applies or what to do
 * first.
 */
package com.cyrovio.schedule.core.data.campus

enum class EmergencyScenario(val title: String, val note: String) {
    GENERAL("一般求助", "适用于日常求助与非紧急情况。"),
    FIRE("火情", "发现火情先撤离，再拨打火警，切勿乘电梯。"),
    ILLNESS("突发疾病", "先确认现场安全，再呼叫急救并通知校医院。"),
    THEFT("财物被盗", "先保护现场与证据，再报警并联系安保。"),
    ACCIDENT("意外伤害", "先做基础急救，再呼叫急救与交警。"),
}
