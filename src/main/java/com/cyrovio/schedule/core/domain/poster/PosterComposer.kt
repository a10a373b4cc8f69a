/*
 * Builds a PosterDocument in fixed stages. It first normalizes the spec and the theme texture,
 * then solves the layout. It then writes the text from the layout's stats, plans the export from
 * that text, and finally builds the render from everything before it. Each stage consumes the
 * previous stage's output, so the order cannot change.
 */
package com.cyrovio.schedule.core.domain.poster

object PosterComposer {
    /** Build a complete PosterDocument, normalizing the spec, theme texture and export options first. */
    fun compose(
        input: PosterInput,
        template: PosterTemplate = PosterTemplates.default,
        theme: PosterTheme = PosterThemes.forTemplate(template.id),
        spec: PosterSpec = template.defaultSpec(),
        exportOptions: PosterExportOptions = PosterExportOptions(),
    ): PosterDocument {
        val normalizedSpec = spec.normalized()
        // Only the texture is normalized; every other theme field is copied unchanged.
        val normalizedTheme = theme.copy(texture = theme.textureNormalized())

        val layout = PosterLayout.solve(input, normalizedSpec, normalizedTheme, template)
        // The text depends on layout.stats, so the layout must be solved first.
        val copy = PosterText.compose(input, template, layout.stats, normalizedSpec)
        val export = PosterExport.plan(normalizedSpec, input, template, exportOptions, copy, normalizedTheme)

        val render = PosterRender.build(
            spec = normalizedSpec,
            theme = normalizedTheme,
            template = template,
            input = input,
            copy = copy,
            layout = layout,
            export = export,
        )

        return PosterDocument(
            spec = normalizedSpec,
            theme = normalizedTheme,
            template = template,
            input = input,
            fields = input.fields,
            copy = copy,
            layout = layout,
            export = export,
            exportOptions = exportOptions.normalized(),
            render = render,
        )
    }
}
