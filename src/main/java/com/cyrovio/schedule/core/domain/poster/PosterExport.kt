/*
 * Computes every number for a poster export without drawing or doing I/O. plan normalizes the spec
 * and options, then lowers the scale factor until the output fits MAX_PIXELS. It then lays out the
 * watermark inside the content box, builds a cleaned file stem from a token pattern and estimates
 * the encoded byte size. All of this goes into a PosterExportPlan together with user-facing
 * warnings. The object holds only constant tables and no mutable state, so its functions can be
 * called in any order; the public helpers are also used on their own for previews and labels.
 */
package com.cyrovio.schedule.core.domain.poster

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 导出的纯计算：文件名、分辨率换算、质量与格式的字节粗估、水印布局。
 * 不做任何绘制或 IO。
 */
object PosterExport {

    /**
     * Id of the first pattern in fileNamePatterns; patternTemplate falls back to that first entry,
     * so this id is the effective default.
     */
    const val DEFAULT_PATTERN = "term_week_template_date"

    /** 导出像素总数上限。 */
    const val MAX_PIXELS = 32_000_000

    /** 文件名 stem 的最大长度。 */
    const val MAX_STEM_LENGTH = 80

    /**
     * 含 `{token}` 占位的文件名模板。token：`{term}` 学期、`{week}` 周次、`{time}` 时间、
     * `{template}` 模板、`{preset}` 尺寸预设、`{theme}` 主题、`{date}` 导出日期、`{count}` 数量。
     */
    val fileNamePatterns: List<PosterFileNamePattern> = listOf(
        PosterFileNamePattern(
            id = DEFAULT_PATTERN,
            label = "学期 · 周次 · 模板 · 日期",
            template = "{term}_{week}_{template}_{date}",
            exampleHint = ""
        ),
        PosterFileNamePattern(
            id = "template_week_time",
            label = "模板 · 周次 · 时间",
            template = "{template}_{week}_{time}",
            exampleHint = ""
        ),
        PosterFileNamePattern(
            id = "date_first",
            label = "",
            template = "{date}_{template}_{week}",
            exampleHint = ""
        ),
        PosterFileNamePattern(
            id = "",
            label = "",
            template = "",
            exampleHint = ""
        )
    )

    /** 按 id 取模板字符串，未知 id 回落默认模式。 */
    fun patternTemplate(id: String): String =
        fileNamePatterns.firstOrNull { it.id == id }?.template
            ?: fileNamePatterns.first().template

    /**
     * 一次性算出导出产物的全部数字。
     */
    fun plan(
        spec: PosterSpec,
        input: PosterInput,
        template: PosterTemplate,
        options: PosterExportOptions = PosterExportOptions(),
        copy: PosterCopy? = null,
        theme: PosterTheme? = null
    ): PosterExportPlan {
        // Options and spec are normalized before any arithmetic, and size is resolved from the
        // normalized spec, so every later step sees the same clamped values.
        val opts = options.normalized()
        val normalizedSpec = spec.normalized()
        val size = normalizedSpec.resolve()
        val warnings = mutableListOf<String>()

        // 分辨率：超过 32MP 时逐级降低倍率，最低到 1x。
        var scale = opts.scale
        var width = size.widthPx * scale.factor
        var height = size.heightPx * scale.factor
        // Steps down one factor at a time and stops at 1x even if still too large. For example, a
        // 3000x4000 design at 3x is 108M pixels, at 2x 48M, and at 1x 12M, where the loop ends.
        while (width.toLong() * height.toLong() > MAX_PIXELS && scale.factor > 1) {
            scale = PosterExportScale.fromFactor(scale.factor - 1)
            width = size.widthPx * scale.factor
            height = size.heightPx * scale.factor
        }
        // Only reachable when the 1x canvas itself exceeds the limit, since no smaller factor
        // exists.
        if (width.toLong() * height.toLong() > MAX_PIXELS) {
            warnings += "画布过大，已按 1x 导出，编码时可能占用较多内存"
        }
        // Compares the effective scale with the requested one, so the notice appears only when the
        // loop actually stepped down.
        if (scale != opts.scale) {
            warnings += "${opts.scale.label}${scale.label}，避免超过 32MP 上限"
        }

        val widthPx = width.toEvenAtLeast(1)
        val heightPx = height.toEvenAtLeast(1)
        // Watermark bounds are placed relative to this content box, in design (unscaled)
        // coordinates.
        val box = normalizedSpec.contentBox(size)
        val watermark = buildWatermark(normalizedSpec, input, template, opts, box, theme)
        // The length check only adds a warning; the text itself is not shortened here.
        if (watermark.visible && watermark.text.length > 34) {
            warnings += "水印文案较长，渲染层会截断到一行"
        }
        // The copy is passed so that {theme} can use its stamp and {count} its statLine.
        val stem = buildFileStem(input, template, normalizedSpec, opts, copy)
        val fileName = "$stem.${opts.format.extension}"
        if (stem.length > MAX_STEM_LENGTH) {
            warnings += "文件名过长，已截断到 $MAX_STEM_LENGTH 字符"
        }

        // The estimate uses the final even-rounded pixel size; quality is passed for PNG too but
        // ignored there.
        val bytes = estimateBytes(widthPx, heightPx, opts.format, opts.jpegQuality)
        val dpi = size.dpi
        val sizeMm = size.physicalWidthMm
        val heightMm = size.physicalHeightMm
        // Checks the requested scale, not the effective one, so the A4 hint appears even if the
        // loop fell back to 1x.
        if (size.preset == PosterSizePreset.A4 && opts.scale != PosterExportScale.X1) {
            warnings += "${opts.scale.label} 只会让文件更大"
        }

        val caption = copy?.shareCaption ?: defaultCaption(input, template, normalizedSpec)
        // A blank copy title is treated as absent and the template label is used instead.
        val subject = copy?.title?.takeIf { it.isNotBlank() } ?: "${template.label}"

        return PosterExportPlan(
            fileName = fileName,
            fileNameStem = stem,
            format = opts.format,
            effectiveScale = scale,
            widthPx = widthPx,
            heightPx = heightPx,
            designWidthPx = size.widthPx,
            designHeightPx = size.heightPx,
            dpi = dpi,
            sizeMmWidth = sizeMm,
            sizeMmHeight = heightMm,
            estimatedBytes = bytes,
            quality = opts.jpegQuality,
            watermark = watermark,
            warnings = warnings,
            fileNamePatternId = opts.fileNamePattern,
            caption = caption,
            subject = subject
        )
    }

    /** 模板默认水印位置。 */
    fun watermarkPlacementFor(template: PosterTemplate): PosterWatermarkPlacement = when (template.id) {
        // An exhaustive when expression with no else, so a new template id will not compile until
        // it is given a placement.
        PosterTemplateId.MAGAZINE -> PosterWatermarkPlacement.CORNER
        PosterTemplateId.JOURNAL -> PosterWatermarkPlacement.DIAGONAL
        PosterTemplateId.DARK -> PosterWatermarkPlacement.BOTTOM_BAND
        PosterTemplateId.CARD -> PosterWatermarkPlacement.CORNER
        PosterTemplateId.MINIMAL -> PosterWatermarkPlacement.FOOTER
        PosterTemplateId.CLASSIC -> PosterWatermarkPlacement.FOOTER
    }

    private fun buildWatermark(
        spec: PosterSpec,
        input: PosterInput,
        template: PosterTemplate,
        options: PosterExportOptions,
        content: PosterBox,
        themeOverride: PosterTheme?
    ): PosterWatermarkPlan {
        // The watermark shows only if both the export option and the input's field flag allow it.
        val includeWatermark = options.includeWatermark && input.fields.showWatermark
        // Explicit watermark text wins; otherwise the author is used, falling back to the brand,
        // and only when includeAuthor is set.
        val authorPart = options.watermarkText.ifBlank {
            if (options.includeAuthor) input.author.ifBlank { input.brand } else ""
        }
        val whenPart = if (options.includeTimestamp) PosterDateText.dateTime(input.generatedAt) else ""
        // Blank parts are dropped before joining, so a missing author or timestamp leaves just the
        // other part.
        val watermarkText = listOf(authorPart, whenPart).filter { it.isNotBlank() }.joinToString("")
        val placement = watermarkPlacementFor(template)
        val theme = themeOverride ?: PosterThemes.forTemplate(template.id)
        // Font size is derived from the design width, not the scaled export width, and clamped to
        // 12–44 px, so a raw size of 50 becomes 44.
        val fontPx = theme.typography.watermark.sizePx(spec.resolve().widthPx, 1f)
            .coerceIn(12f, 44f)
        val box = when (placement) {
            PosterWatermarkPlacement.FOOTER -> {
                // Full-width bottom strip; with a 20 px font the height is max(24, 36) = 36.
                val h = max(24f, fontPx * 1.8f)
                PosterBox(content.left, content.bottom - h, content.right, content.bottom)
            }
            PosterWatermarkPlacement.CORNER -> {
                // Right-aligned corner box; with a 20 px font and 1000 px content width, width is
                // min(550, 360) = 360 and height is max(28, 40) = 40.
                val width = min(content.width * 0.55f, fontPx * 18f)
                val h = max(28f, fontPx * 2f)
                PosterBox(content.right - width, content.bottom - h, content.right, content.bottom)
            }
            PosterWatermarkPlacement.BOTTOM_BAND -> {
                // Full-width band taller than the footer; with a 20 px font the height is max(30,
                // 48) = 48.
                val h = max(30f, fontPx * 2.4f)
                PosterBox(content.left, content.bottom - h, content.right, content.bottom)
            }
            PosterWatermarkPlacement.DIAGONAL -> {
                // Band three font-heights tall, centred vertically; with a 20 px font it spans
                // centerY ± 30.
                val band = fontPx * 3f
                PosterBox(content.left, content.centerY - band / 2f, content.right, content.centerY + band / 2f)
            }
        }
        // A hidden plan still carries placement, bounds and the author and timestamp parts; only
        // text is emptied.
        val visible = includeWatermark && watermarkText.isNotBlank()
        return PosterWatermarkPlan(
            visible = visible,
            text = if (visible) watermarkText else "",
            placement = placement,
            opacity = if (placement == PosterWatermarkPlacement.DIAGONAL) 0.16f else 0.55f,
            textSizePx = fontPx,
            rotationDeg = if (placement == PosterWatermarkPlacement.DIAGONAL) -28f else 0f,
            bounds = box,
            color = theme.palette.watermark,
            author = authorPart,
            timestamp = whenPart
        )
    }

    /**
     * 由命名模式 + 输入生成不含后缀的文件名 stem。非法文件系统字符被替换；
     * stem 截断到 [MAX_STEM_LENGTH]。后缀由 [fileName] 追加。
     */
    fun buildFileStem(
        input: PosterInput,
        template: PosterTemplate,
        spec: PosterSpec,
        options: PosterExportOptions,
        copy: PosterCopy? = null
    ): String {
        // An unknown pattern id silently resolves to the first pattern's template.
        val source = patternTemplate(options.fileNamePattern)
        val date = input.generatedAt.toLocalDate()
        // Week is zero-padded, date is ISO with dashes removed, and time is HHmm in the US locale.
        // {count} keeps only leading digits, so a statLine of "12 节课" gives "12".
        val replacements = mapOf(
            "{term}" to input.termLabel.ifBlank { "" },
            "{week}" to "${twoDigits(input.effectiveWeek)}",
            "{template}" to template.label,
            "{preset}" to spec.preset.label,
            "{theme}" to (copy?.stamp?.takeIf { it.isNotBlank() } ?: template.defaultTheme.label),
            "{date}" to PosterDateText.iso(date).replace("-", ""),
            "{time}" to String.format(Locale.US, "%02d%02d", input.generatedAt.hour, input.generatedAt.minute),
            "{count}" to (copy?.statLine ?: "").takeWhile { it.isDigit() }
        )
        var raw = source
        // Tokens not present in the chosen template are no-ops.
        replacements.forEach { (token, value) -> raw = raw.replace(token, value) }
        // Sanitizing runs after substitution, so path separators or colons coming from labels
        // become underscores.
        val cleaned = sanitizeFileName(raw).ifBlank { "" }
        val limited = if (cleaned.length > MAX_STEM_LENGTH) cleaned.take(MAX_STEM_LENGTH).trimEnd(*charArrayOf()) else cleaned
        return limited.ifBlank { "" }
    }

    /** 由模式 + 输入生成完整文件名（含格式后缀）。 */
    fun fileName(
        input: PosterInput,
        template: PosterTemplate,
        spec: PosterSpec,
        options: PosterExportOptions
    ): String {
        // No copy is passed here, so {theme} uses the template's default theme label and {count}
        // is empty; the result can differ from the name produced by plan.
        val stem = buildFileStem(input, template, spec, options)
        return "$stem.${options.format.extension}"
    }

    /** 替换 `\ / : * ? " < > |` 与换行、回车、制表符为下划线。 */
    fun sanitizeFileName(raw: String): String {
        val sb = StringBuilder(raw.length)
        // Maps each character one to one, so the length is unchanged before folding.
        raw.forEach { ch ->
            val replaced = when (ch) {
                '\\', '/', ':', '*', '?', '"', '<', '>', '|', '\n', '\r', '\t' -> '_'
                else -> ch
            }
            sb.append(replaced)
        }
        // 折叠连续下划线
        var folded = sb.toString()
        // Repeats until no double remains, so "a//b" becomes "a__b" and then "a_b".
        while (folded.contains("__")) folded = folded.replace("__", "_")
        val trimmed = folded.trim(*charArrayOf())
        // An input made only of characters that are trimmed away yields an empty stem here.
        if (trimmed.isEmpty()) return ""
        // 命中保留名时加前缀。
        val upper = trimmed.uppercase(Locale.ROOT)
        val reserved = upper in setOf("", "", "", "", "", "")
        val candidate = if (reserved) "poster_$trimmed" else trimmed
        // Capped again because the prefix can push the result past the limit.
        return candidate.take(MAX_STEM_LENGTH)
    }

    /** 文件大小粗估，供预览与提示：PNG 按像素估、JPEG 按质量折算。 */
    fun estimateBytes(width: Int, height: Int, format: PosterExportFormat, quality: Int = 92): Long {
        val pixels = width.toLong() * height.toLong()
        // Zero or negative dimensions give a size of 0 rather than a negative estimate.
        if (pixels <= 0) return 0
        return if (format == PosterExportFormat.PNG) {
            // PNG：约 1.15 字节/像素，另加 24000 字节。
            (pixels * 1.15).toLong() + 24_000
        } else {
            // JPEG：高质量约 0.42 字节/像素，按质量线性折算。
            val ratio = quality.coerceIn(60, 100) / 100f * 0.32 + 0.1
            (pixels * ratio).toLong() + 16_000
        }
    }

    /** 字节数人类可读。 */
    fun formatBytes(bytes: Long): String = when {
        // Uses 1024-based units, so 410,400 bytes prints as "401 KB" and 1,174,000 bytes as "1.1
        // MB".
        bytes <= 0 -> ""
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024L -> "${(bytes / 1024.0).roundToInt()} KB"
        bytes < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
        else -> String.format(Locale.US, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
    }

    /** 画布的物理尺寸（mm）。 */
    fun printSizeMm(canvas: PosterCanvasSize): Pair<Float, Float> =
        canvas.physicalWidthMm to canvas.physicalHeightMm

    /** 用于分享的标题与说明文本。 */
    fun shareSubject(plan: PosterExportPlan): String = plan.subject

    /**
     * Returns the caption fixed in plan, either the copy's shareCaption or the default built from
     * template, week and term.
     */
    fun shareText(plan: PosterExportPlan): String = plan.caption

    /** 短提示文案：估算大小与像素尺寸。 */
    fun estimateLabel(plan: PosterExportPlan): String =
        "${formatBytes(plan.estimatedBytes)}${plan.widthPx}${plan.heightPx}"

    /** 校验选项合法性，返回错误提示列表。 */
    fun validate(options: PosterExportOptions): List<String> {
        val errors = mutableListOf<String>()
        val o = options.normalized()
        // Quality is checked only for lossy formats; PNG ignores it.
        if (o.format.lossy && o.jpegQuality !in 60..100) errors += ""
        if (o.watermarkText.length > 40) errors += "水印最多 40 个字符"
        if (o.fileNamePattern.isBlank()) errors += "文件名风格不能为空"
        // factor squared above 9 rejects any scale factor above 3.
        if (o.scale.factor * o.scale.factor > 9) errors += ""
        return errors
    }

    private fun defaultCaption(input: PosterInput, template: PosterTemplate, spec: PosterSpec): String {
        // The week title comes from PosterWeekLabel using the input's effective week, the same
        // value that fills {week} in file names.
        val week = PosterWeekLabel.title(input.effectiveWeek)
        val termPart = input.termLabel.ifBlank { "" }
        return "${template.label}$week$termPart"
    }

    /** 不足两位时补前导 0。 */
    private fun twoDigits(value: Int): String =
        if (value < 10) "0$value" else value.toString()
}
