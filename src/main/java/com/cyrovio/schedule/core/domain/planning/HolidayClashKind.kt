package com.cyrovio.schedule.core.domain.planning

/** 节假日冲突的子类型。 */
enum class HolidayClashKind(val label: String) {
    /** 候选落在放假/停课日。 */
    NO_CLASS_DAY("当天放假停课"),
    /** 候选落在补课日 → 当天实按补课源日期课表执行。 */
    MAKEUP_REPLACED("补课日改按源日期课表"),
    /** 补课源日期无效。 */
    MAKEUP_INVALID("补课源日期无效"),
}
