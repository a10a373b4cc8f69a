package com.cyrovio.schedule.core.domain.poster

/** 一套主题的全部文字角色（字号以 1080px 设计宽为基准）。 */
data class PosterTypography(
    val kicker: PosterTypeStyle = PosterTypeStyle(20f, PosterWeight.SemiBold, letterSpacingEm = 0.12f, uppercase = true),
    val masthead: PosterTypeStyle = PosterTypeStyle(84f, PosterWeight.Black, PosterFontFamily.Serif, lineHeight = 1.0f),
    val title: PosterTypeStyle = PosterTypeStyle(60f, PosterWeight.Bold, lineHeight = 1.1f),
    val subtitle: PosterTypeStyle = PosterTypeStyle(26f, PosterWeight.Medium),
    val stat: PosterTypeStyle = PosterTypeStyle(30f, PosterWeight.Bold),
    val caption: PosterTypeStyle = PosterTypeStyle(19f),
    val day: PosterTypeStyle = PosterTypeStyle(26f, PosterWeight.SemiBold),
    val date: PosterTypeStyle = PosterTypeStyle(18f, PosterWeight.Medium),
    val section: PosterTypeStyle = PosterTypeStyle(20f, PosterWeight.Bold, PosterFontFamily.Mono),
    val sectionTime: PosterTypeStyle = PosterTypeStyle(14f, family = PosterFontFamily.Mono),
    val courseTitle: PosterTypeStyle = PosterTypeStyle(24f, PosterWeight.Bold, lineHeight = 1.15f),
    val courseMeta: PosterTypeStyle = PosterTypeStyle(17f),
    val courseWeeks: PosterTypeStyle = PosterTypeStyle(15f, PosterWeight.SemiBold),
    val badge: PosterTypeStyle = PosterTypeStyle(14f, PosterWeight.SemiBold),
    val note: PosterTypeStyle = PosterTypeStyle(15f, italic = true),
    val footer: PosterTypeStyle = PosterTypeStyle(18f, PosterWeight.Medium),
    val stamp: PosterTypeStyle = PosterTypeStyle(28f, PosterWeight.Black, PosterFontFamily.Mono),
    val watermark: PosterTypeStyle = PosterTypeStyle(18f, PosterWeight.Medium, letterSpacingEm = 0.04f),
) {
    /** 全部角色按 [factor] 缩放字号。 */
    fun scaled(factor: Float): PosterTypography = copy(
        kicker = kicker.scaled(factor), masthead = masthead.scaled(factor), title = title.scaled(factor),
        subtitle = subtitle.scaled(factor), stat = stat.scaled(factor), caption = caption.scaled(factor),
        day = day.scaled(factor), date = date.scaled(factor), section = section.scaled(factor),
        sectionTime = sectionTime.scaled(factor), courseTitle = courseTitle.scaled(factor),
        courseMeta = courseMeta.scaled(factor), courseWeeks = courseWeeks.scaled(factor),
        badge = badge.scaled(factor), note = note.scaled(factor), footer = footer.scaled(factor),
        stamp = stamp.scaled(factor), watermark = watermark.scaled(factor),
    )

    /** 所有角色换成同一字族。 */
    fun withFamily(family: PosterFontFamily): PosterTypography = copy(
        title = title.withFamily(family), subtitle = subtitle.withFamily(family), day = day.withFamily(family),
        courseTitle = courseTitle.withFamily(family), courseMeta = courseMeta.withFamily(family),
    )
}
