/*
 * Holds every stage of a composed poster, from spec and input to render model; each with method
 * recomposes everything through PosterComposer rather than copying fields.
 */
package com.cyrovio.schedule.core.domain.poster

data class PosterDocument(
    val spec: PosterSpec,
    val theme: PosterTheme,
    val template: PosterTemplate,
    val input: PosterInput,
    val fields: PosterFields,
    val copy: PosterCopy,
    val layout: PosterLayoutResult,
    val export: PosterExportPlan,
    val exportOptions: PosterExportOptions,
    val render: PosterRenderModel,
) {
    val widthPx: Int get() = render.widthPx
    val heightPx: Int get() = render.heightPx
    /**
     * Width over height, so a 1080x1920 render gives 0.5625.
     */
    val aspectRatio: Float get() = widthPx.toFloat() / heightPx.toFloat()
    val isEmpty: Boolean get() = layout.isEmpty

    fun withExport(options: PosterExportOptions): PosterDocument =
        PosterComposer.compose(input, template, theme, spec, options)

    fun withTheme(theme: PosterTheme): PosterDocument =
        PosterComposer.compose(input, template, theme, spec, exportOptions)

    /**
     * Also swaps in the template's own theme and re-derives the spec from the current preset.
     */
    fun withTemplate(template: PosterTemplate): PosterDocument =
        PosterComposer.compose(
            input = input,
            template = template,
            theme = PosterThemes.forTemplate(template.id),
            spec = template.withPreset(spec.preset),
            exportOptions = exportOptions,
        )

    /**
     * Merges layout, export and render warnings in that order, keeping only the first occurrence
     * of each duplicate.
     */
    fun warnings(): List<String> = (layout.warnings + export.warnings + render.warnings).distinct()
}
