package com.cyrovio.schedule.core.domain.a11y

/** Text size bucket: normal or large. */
enum class TextSizeClass { Normal, Large }
