package com.cyrovio.schedule.core.domain.poster

/** 网格线画法。 */
enum class PosterGridStyle { FULL, HORIZONTAL, DASHED, DOTS, COLUMN, NONE }
