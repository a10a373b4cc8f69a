package com.cyrovio.schedule.core.domain.poster

/** 线帽样式。 */
enum class PosterLineCap { Butt, Round, Square }
