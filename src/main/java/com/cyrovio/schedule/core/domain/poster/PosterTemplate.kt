package com.cyrovio.schedule.core.domain.poster

/**
 * 海报模板：表头、网格、课程块与角标的画法，装饰集合，默认主题与版式调节。
 */
data class PosterTemplate(
    val id: PosterTemplateId,
    val label: String,
    val description: String,
    val headerStyle: PosterHeaderStyle,
    val gridStyle: PosterGridStyle,
    val blockStyle: PosterBlockStyle,
    val badgeStyle: PosterBadgeStyle,
    val decorations: Set<PosterDecoration> = emptySet(),
    val defaultTheme: PosterThemeId,
    val profile: PosterLayoutProfile = PosterLayoutProfile(),
    val baseSpec: PosterSpec = PosterSpec.Default,
) {
    fun has(decoration: PosterDecoration): Boolean = decoration in decorations

    fun defaultSpec(): PosterSpec = baseSpec

    /** 模板自带规格，换成 [preset] 尺寸。 */
    fun withPreset(preset: PosterSizePreset): PosterSpec = baseSpec.withPreset(preset)
}
