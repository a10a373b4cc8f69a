package com.cyrovio.schedule.core.domain.poster

/** 内置主题表；每个模板有一个默认主题。 */
object PosterThemes {
    private fun courses(vararg fills: Int): List<PosterCoursePalette> =
        fills.map { PosterCoursePalette.fromFill(it) }

    private fun deepCourses(vararg fills: Int): List<PosterCoursePalette> =
        fills.map { PosterCoursePalette.fromDeepFill(it) }

    val ink = PosterTheme(
        id = PosterThemeId.INK,
        label = PosterThemeId.INK.label,
        description = "靛青色带，白底清爽",
        dark = false,
        palette = PosterPalette(
            page = 0xFFF7F8FC.toInt(), pageAlt = 0xFFEEF1F8.toInt(),
            header = 0xFF243B6B.toInt(), headerText = 0xFFFFFFFF.toInt(),
            title = 0xFF18223A.toInt(), body = 0xFF2D3850.toInt(), muted = 0xFF6B7489.toInt(),
            accent = 0xFF3D6FE0.toInt(), accentSoft = 0x1F3D6FE0, onAccent = 0xFFFFFFFF.toInt(),
            gridLine = 0xFFE1E5EE.toInt(), gridStrong = 0xFFC3CAD8.toInt(),
            blockBase = 0xFFFFFFFF.toInt(), blockBorder = 0xFFD5DBE8.toInt(),
            footer = 0xFF6B7489.toInt(), watermark = 0xFF8A93A8.toInt(),
        ),
        typography = PosterTypography(),
        texture = PosterTextureSpec(PosterTextureKind.DOT_GRID, color = 0xFF243B6B.toInt(), opacity = 0.05f, spacingPx = 40f),
        courseColors = courses(
            0xFFDCE7FF.toInt(), 0xFFFFE3D6.toInt(), 0xFFDDF3E4.toInt(), 0xFFFFF1C9.toInt(),
            0xFFEADFFF.toInt(), 0xFFD4F1F4.toInt(), 0xFFFFDDE6.toInt(), 0xFFE8EDC9.toInt(),
        ),
    )

    val mist = PosterTheme(
        id = PosterThemeId.MIST,
        label = PosterThemeId.MIST.label,
        description = "雾白留白，细线克制",
        dark = false,
        palette = PosterPalette(
            page = 0xFFFFFFFF.toInt(), pageAlt = 0xFFF5F5F3.toInt(),
            header = 0xFFF5F5F3.toInt(), headerText = 0xFF1E1E1E.toInt(),
            title = 0xFF151515.toInt(), body = 0xFF333333.toInt(), muted = 0xFF7A7A7A.toInt(),
            accent = 0xFF2F7D6D.toInt(), accentSoft = 0x1A2F7D6D, onAccent = 0xFFFFFFFF.toInt(),
            gridLine = 0xFFEAEAEA.toInt(), gridStrong = 0xFFCFCFCF.toInt(),
            blockBase = 0xFFFFFFFF.toInt(), blockBorder = 0xFFDDDDDD.toInt(),
            footer = 0xFF8A8A8A.toInt(), watermark = 0xFFA0A0A0.toInt(),
        ),
        typography = PosterTypography(),
        texture = PosterTextureSpec.None,
        courseColors = courses(
            0xFF8FC1B5.toInt(), 0xFFE4A88C.toInt(), 0xFF9DB4D8.toInt(), 0xFFD9C27E.toInt(),
            0xFFB9A3D1.toInt(), 0xFF9CC7D9.toInt(),
        ),
        cornerScale = 0.6f,
        shadow = PosterShadowSpec(layers = 0),
    )

    val editorial = PosterTheme(
        id = PosterThemeId.EDITORIAL,
        label = PosterThemeId.EDITORIAL.label,
        description = "报刊红黑，衬线报头",
        dark = false,
        palette = PosterPalette(
            page = 0xFFFBF7F0.toInt(), pageAlt = 0xFFF2EBDF.toInt(),
            header = 0xFFFBF7F0.toInt(), headerText = 0xFF111111.toInt(),
            title = 0xFF111111.toInt(), body = 0xFF2A2A2A.toInt(), muted = 0xFF6E6458.toInt(),
            accent = 0xFFC8102E.toInt(), accentSoft = 0x1FC8102E, onAccent = 0xFFFFFFFF.toInt(),
            gridLine = 0xFFE2D9CA.toInt(), gridStrong = 0xFF111111.toInt(),
            blockBase = 0xFFFFFFFF.toInt(), blockBorder = 0xFF111111.toInt(),
            footer = 0xFF4A4238.toInt(), watermark = 0xFF8C8274.toInt(),
        ),
        typography = PosterTypography().withFamily(PosterFontFamily.Serif),
        texture = PosterTextureSpec(PosterTextureKind.PAPER_FIBER, color = 0xFF6E6458.toInt(), opacity = 0.08f),
        courseColors = courses(
            0xFFC8102E.toInt(), 0xFF1F3A5F.toInt(), 0xFF2E6B4F.toInt(), 0xFFD98E04.toInt(),
            0xFF5B3A7A.toInt(), 0xFF3B3B3B.toInt(),
        ),
        cornerScale = 0f,
        headerUsesAccent = true,
    )

    val sand = PosterTheme(
        id = PosterThemeId.SAND,
        label = PosterThemeId.SAND.label,
        description = "暖沙底色，圆润卡片",
        dark = false,
        palette = PosterPalette(
            page = 0xFFF4EEE4.toInt(), pageAlt = 0xFFEAE1D3.toInt(),
            header = 0xFFFFFFFF.toInt(), headerText = 0xFF3A2E22.toInt(),
            title = 0xFF33291F.toInt(), body = 0xFF4A3D30.toInt(), muted = 0xFF85776A.toInt(),
            accent = 0xFFD0743C.toInt(), accentSoft = 0x24D0743C, onAccent = 0xFFFFFFFF.toInt(),
            gridLine = 0xFFE3D8C8.toInt(), gridStrong = 0xFFCDBEA9.toInt(),
            blockBase = 0xFFFFFCF7.toInt(), blockBorder = 0xFFE0D3C0.toInt(),
            footer = 0xFF85776A.toInt(), watermark = 0xFFA6988A.toInt(),
        ),
        typography = PosterTypography().withFamily(PosterFontFamily.Rounded),
        texture = PosterTextureSpec(PosterTextureKind.CONFETTI, color = 0xFFD0743C.toInt(), opacity = 0.10f, density = 0.4f),
        courseColors = courses(
            0xFFF6C9A8.toInt(), 0xFFBFD8C2.toInt(), 0xFFC6D3EA.toInt(), 0xFFF2DC9B.toInt(),
            0xFFE2C4DC.toInt(), 0xFFB9DCDD.toInt(),
        ),
        cornerScale = 1.3f,
    )

    val midnight = PosterTheme(
        id = PosterThemeId.MIDNIGHT,
        label = PosterThemeId.MIDNIGHT.label,
        description = "深夜蓝黑，霓虹强调",
        dark = true,
        palette = PosterPalette(
            page = 0xFF0E1220.toInt(), pageAlt = 0xFF1A2035.toInt(),
            header = 0xFF161C30.toInt(), headerText = 0xFFEFF2FF.toInt(),
            title = 0xFFF2F4FF.toInt(), body = 0xFFD0D6EA.toInt(), muted = 0xFF8E97B5.toInt(),
            accent = 0xFF7CF5D2.toInt(), accentSoft = 0x387CF5D2, onAccent = 0xFF0E1220.toInt(),
            gridLine = 0xFF232B45.toInt(), gridStrong = 0xFF3A4566.toInt(),
            blockBase = 0xFF1A2035.toInt(), blockBorder = 0xFF38426A.toInt(),
            footer = 0xFF8E97B5.toInt(), watermark = 0xFF6F7899.toInt(),
        ),
        typography = PosterTypography(),
        texture = PosterTextureSpec(PosterTextureKind.FINE_GRID, color = 0xFF7CF5D2.toInt(), opacity = 0.04f, spacingPx = 36f),
        courseColors = deepCourses(
            0xFF2B4C8C.toInt(), 0xFF7A2E5C.toInt(), 0xFF1F6B5C.toInt(), 0xFF8A5A1C.toInt(),
            0xFF4E3A8C.toInt(), 0xFF1D5E7A.toInt(),
        ),
        blockAlpha = 0.9f,
        shadow = PosterShadowSpec(color = 0x66000000),
        headerUsesAccent = true,
    )

    val kraft = PosterTheme(
        id = PosterThemeId.KRAFT,
        label = PosterThemeId.KRAFT.label,
        description = "牛皮纸与纸胶带",
        dark = false,
        palette = PosterPalette(
            page = 0xFFE9DCC4.toInt(), pageAlt = 0xFFDFCFB2.toInt(),
            header = 0xFFE9DCC4.toInt(), headerText = 0xFF3B2F20.toInt(),
            title = 0xFF35291A.toInt(), body = 0xFF45382A.toInt(), muted = 0xFF6F604C.toInt(),
            accent = 0xFFB5523B.toInt(), accentSoft = 0x2EB5523B, onAccent = 0xFFFFFFFF.toInt(),
            gridLine = 0xFFCDBB9A.toInt(), gridStrong = 0xFFA8946F.toInt(),
            blockBase = 0xFFF6EEDC.toInt(), blockBorder = 0xFFB9A57F.toInt(),
            footer = 0xFF6F604C.toInt(), watermark = 0xFF8C7C64.toInt(),
        ),
        typography = PosterTypography(),
        texture = PosterTextureSpec(PosterTextureKind.PAPER_FIBER, color = 0xFF5C4A30.toInt(), opacity = 0.10f, density = 0.7f),
        courseColors = courses(
            0xFFFFF3A6.toInt(), 0xFFFFD1C2.toInt(), 0xFFCDE8C4.toInt(), 0xFFC9DDF2.toInt(),
            0xFFF2C9E0.toInt(), 0xFFFFE0A8.toInt(),
        ),
        cornerScale = 0.5f,
    )

    val all: List<PosterTheme> = listOf(ink, mist, editorial, sand, midnight, kraft)

    fun byId(id: PosterThemeId): PosterTheme = all.first { it.id == id }

    /** 模板的默认主题。 */
    fun forTemplate(id: PosterTemplateId): PosterTheme = byId(PosterTemplates.byId(id).defaultTheme)
}
