/*
 * Holds the poster editor's selections as an immutable value. Every change returns a copy, and the
 * template and effective theme are looked up from their ids each time they are read.
 */
package com.cyrovio.schedule.compose.poster

import com.cyrovio.schedule.core.domain.poster.PosterExportOptions
import com.cyrovio.schedule.core.domain.poster.PosterFields
import com.cyrovio.schedule.core.domain.poster.PosterOrientation
import com.cyrovio.schedule.core.domain.poster.PosterSizePreset
import com.cyrovio.schedule.core.domain.poster.PosterSpec
import com.cyrovio.schedule.core.domain.poster.PosterTemplate
import com.cyrovio.schedule.core.domain.poster.PosterTemplateId
import com.cyrovio.schedule.core.domain.poster.PosterTemplates
import com.cyrovio.schedule.core.domain.poster.PosterTheme
import com.cyrovio.schedule.core.domain.poster.PosterThemeId
import com.cyrovio.schedule.core.domain.poster.PosterThemes

/** 工作室状态：所选模板/主题/版式 + 字段开关 + 周次 + 强调色覆盖。 */
data class PosterStudioState(
    val templateId: PosterTemplateId = PosterTemplateId.CLASSIC,
    val themeId: PosterThemeId = PosterThemeId.INK,
    val spec: PosterSpec = PosterSpec.Default,
    val fields: PosterFields = PosterFields.All,
    val week: Int = 1,
    /** 用户自定义强调色；null 表示用主题自带色。 */
    val accent: Int? = null,
    val showSafeArea: Boolean = false,
    val exportOptions: PosterExportOptions = PosterExportOptions(),
) {
    /**
     * Resolved on every access, so it always matches templateId.
     */
    val template: PosterTemplate get() = PosterTemplates.byId(templateId)

    /** 生效主题：内置主题 +（若有）强调色覆盖。 */
    val theme: PosterTheme
        get() {
            val base = PosterThemes.byId(themeId)
            // A non-null accent replaces the built-in theme's accent color.
            return accent?.let { base.withAccent(it) } ?: base
        }

    /**
     * Only square orientation is re-applied; landscape or portrait comes from whatever the
     * template's spec returns.
     */
    fun withTemplate(template: PosterTemplate) = copy(
        templateId = template.id,
        themeId = template.defaultTheme,
        // 切换模板时沿用当前尺寸预设，主题换为模板默认主题，强调色重置。
        spec = template.withPreset(spec.preset).let { s ->
            // 方形画幅下切换模板仍保持方形。
            if (spec.orientation == PosterOrientation.SQUARE) s.withOrientation(PosterOrientation.SQUARE) else s
        },
        accent = null,
    )

    fun withPreset(preset: PosterSizePreset) = copy(spec = spec.withPreset(preset))
    fun withOrientation(orientation: PosterOrientation) = copy(spec = spec.withOrientation(orientation))
    fun withFields(fields: PosterFields) = copy(fields = fields)
    /**
     * Clamps the week to 1 through totalWeeks. For example, week 20 of 16 becomes 16, and a total
     * of 0 still allows week 1.
     */
    fun withWeek(week: Int, totalWeeks: Int) = copy(week = week.coerceIn(1, totalWeeks.coerceAtLeast(1)))
    /**
     * Clearing the accent makes the new theme show its own colors.
     */
    fun withTheme(themeId: PosterThemeId) = copy(themeId = themeId, accent = null)
    /**
     * Passing null returns to the theme's built-in accent.
     */
    fun withAccent(argb: Int?) = copy(accent = argb)
}
