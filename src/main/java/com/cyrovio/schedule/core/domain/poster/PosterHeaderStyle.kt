package com.cyrovio.schedule.core.domain.poster

/** 表头版式。 */
enum class PosterHeaderStyle { BAND, RULE, MASTHEAD, FLOATING_CARD, BANNER, TAPE }
