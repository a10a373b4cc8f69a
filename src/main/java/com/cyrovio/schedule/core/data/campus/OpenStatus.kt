package com.cyrovio.schedule.core.data.campus

/** Open status of a service or facility at a given moment. */
enum class OpenStatus(val label: String) {
    /** Currently in business. */
    OPEN("营业中"),
    /** Closed with no further opening today. */
    CLOSED("已打烊"),
    /** Not open now, but a window opens later. */
    OPENS_LATER("未开门"),
    /** In business but closing within the "soon" threshold (30 min by default). */
    CLOSING_SOON("即将打烊"),
}
