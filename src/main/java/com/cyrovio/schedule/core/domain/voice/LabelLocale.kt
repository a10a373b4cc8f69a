package com.cyrovio.schedule.core.domain.voice

/** 输出语言。 */
enum class LabelLocale { Chinese, English }
