/*
 * Each service constant carries a short Chinese label string.
 */
package com.cyrovio.schedule.core.data.campus

/** 快递站点服务项。 */
enum class StationService(val label: String) {
    PICKUP("自助取件"),
    SEND("寄件"),
    PRINT("打印复印"),
    REPACK("打包"),
    RETURN("退货寄件"),
    LOCKER("智能柜")
}
