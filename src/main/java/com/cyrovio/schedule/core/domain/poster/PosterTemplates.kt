package com.cyrovio.schedule.core.domain.poster

/** 内置模板表。 */
object PosterTemplates {
    val classic = PosterTemplate(
        id = PosterTemplateId.CLASSIC,
        label = "经典",
        description = "色带表头、完整网格、淡色课程块",
        headerStyle = PosterHeaderStyle.BAND,
        gridStyle = PosterGridStyle.FULL,
        blockStyle = PosterBlockStyle.TINTED,
        badgeStyle = PosterBadgeStyle.PILL,
        decorations = PosterDecoration.setOf(PosterDecoration.SHADOW),
        defaultTheme = PosterThemeId.INK,
    )

    val minimal = PosterTemplate(
        id = PosterTemplateId.MINIMAL,
        label = "极简",
        description = "细线表头、横线网格、描边课程块",
        headerStyle = PosterHeaderStyle.RULE,
        gridStyle = PosterGridStyle.HORIZONTAL,
        blockStyle = PosterBlockStyle.OUTLINE,
        badgeStyle = PosterBadgeStyle.UNDERLINE,
        defaultTheme = PosterThemeId.MIST,
        profile = PosterLayoutProfile(headerScale = 0.85f, blockGapScale = 1.4f),
        baseSpec = PosterSpec(margin = PosterInsets.all(64), showTimeColumn = true),
    )

    val magazine = PosterTemplate(
        id = PosterTemplateId.MAGAZINE,
        label = "杂志",
        description = "报头大字、实色块、封面要目",
        headerStyle = PosterHeaderStyle.MASTHEAD,
        gridStyle = PosterGridStyle.FULL,
        blockStyle = PosterBlockStyle.MAGAZINE_SOLID,
        badgeStyle = PosterBadgeStyle.SQUARE,
        decorations = PosterDecoration.setOf(PosterDecoration.COVER_LINES, PosterDecoration.PAGE_MARK, PosterDecoration.RULE_FRAME),
        defaultTheme = PosterThemeId.EDITORIAL,
        profile = PosterLayoutProfile(headerScale = 1.15f),
        baseSpec = PosterSpec(margin = PosterInsets(48, 72, 56, 72)),
    )

    val card = PosterTemplate(
        id = PosterTemplateId.CARD,
        label = "卡片",
        description = "浮起的表头卡、分列卡片底、卡片课程块",
        headerStyle = PosterHeaderStyle.FLOATING_CARD,
        gridStyle = PosterGridStyle.NONE,
        blockStyle = PosterBlockStyle.CARD,
        badgeStyle = PosterBadgeStyle.TAG,
        decorations = PosterDecoration.setOf(PosterDecoration.COLUMN_CARDS, PosterDecoration.DOT_ACCENT),
        defaultTheme = PosterThemeId.SAND,
        profile = PosterLayoutProfile(blockGapScale = 1.6f, paddingScale = 1.1f),
    )

    val dark = PosterTemplate(
        id = PosterTemplateId.DARK,
        label = "暗夜",
        description = "深色横幅、点阵网格、玻璃课程块",
        headerStyle = PosterHeaderStyle.BANNER,
        gridStyle = PosterGridStyle.DOTS,
        blockStyle = PosterBlockStyle.GLASS,
        badgeStyle = PosterBadgeStyle.CIRCLE,
        decorations = PosterDecoration.setOf(PosterDecoration.GLOW, PosterDecoration.SCANLINES),
        defaultTheme = PosterThemeId.MIDNIGHT,
    )

    val journal = PosterTemplate(
        id = PosterTemplateId.JOURNAL,
        label = "手账",
        description = "纸胶带表头、虚线网格、便签课程块",
        headerStyle = PosterHeaderStyle.TAPE,
        gridStyle = PosterGridStyle.DASHED,
        blockStyle = PosterBlockStyle.STICKY,
        badgeStyle = PosterBadgeStyle.TAPE,
        decorations = PosterDecoration.setOf(PosterDecoration.WASHI, PosterDecoration.STAMP, PosterDecoration.PUNCH_HOLES, PosterDecoration.PAGE_MARK),
        defaultTheme = PosterThemeId.KRAFT,
        baseSpec = PosterSpec(margin = PosterInsets(48, 48, 48, 72)),
    )

    val all: List<PosterTemplate> = listOf(classic, minimal, magazine, card, dark, journal)

    val default: PosterTemplate get() = classic

    fun byId(id: PosterTemplateId): PosterTemplate = all.first { it.id == id }
}
