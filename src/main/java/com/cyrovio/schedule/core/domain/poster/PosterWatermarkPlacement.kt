package com.cyrovio.schedule.core.domain.poster

/** 水印落点：页脚右侧、右下角、底部横条、斜贯内容区。 */
enum class PosterWatermarkPlacement { FOOTER, CORNER, BOTTOM_BAND, DIAGONAL }
