/*
 * Computes WCAG relative luminance and contrast ratios for sRGB colors, blending translucent
 * foregrounds onto the opaque background first so ratios describe the color actually shown. Ratios
 * map to grades and to AA/AAA pass checks whose thresholds depend on the text size class. pairings
 * and themePairs wrap results in ContrastPair lists, and report keeps the pairs that fail AA.
 * readableOn, ensureContrast and bestOn pick or adjust a foreground: black or white by larger
 * ratio, a binary search toward that extreme, or the highest-ratio candidate.
 */
package com.cyrovio.schedule.core.domain.a11y

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 对比度策略与配对校验。
 *
 * 提供：
 * - WCAG 相对亮度与对比度计算（[luminance]、[ratio]）
 * - 半透明前景自动铺到背景上的合成（[composite]）
 * - 按用途批量校验配色对（[pairings]）
 * - 自动选最大反差的“可读色”（[bestOn]）
 * - 生成校验报告（[report]）
 *
 * 纯函数对象，不持有状态。
 */
object ContrastPolicy {

    /** AA 大文本最低对比度。 */
    const val AaLarge = 3.0

    /** AA 正文最低对比度。 */
    const val AaNormal = 4.5

    /** AAA 正文最低对比度。 */
    const val AaaNormal = 7.0

    /** 黑色常量。 */
    val black: Rgb = Rgb(0, 0, 0)

    /** 白色常量。 */
    val white: Rgb = Rgb(255, 255, 255)

    /** 把 0..255 的 sRGB 通道值转换为线性值。 */
    fun linearize(channel: Int): Double {
        // Scales the channel to 0..1; for example, 128 gives about 0.502, which takes the power
        // branch below.
        val c = channel / 255.0
        // The 0.03928 cutoff separates the linear toe from the gamma curve; channel 10 gives c ≈
        // 0.0392, so it is divided by 12.92.
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /** 计算不透明颜色的 WCAG 相对亮度。 */
    fun luminance(color: Rgb): Double =
        linearize(color.red) * 0.2126 + linearize(color.green) * 0.7152 + linearize(color.blue) * 0.0722

    /**
     * 把半透明前景 [foreground] 用源覆盖模式铺到不透明背景 [background] 上，
     * 得到合成后的实际显示颜色。若前景已不透明则直接返回其不透明值。
     */
    fun composite(foreground: Rgba, background: Rgb): Rgb {
        // Clamping keeps out-of-range alpha from extrapolating; alpha 0 gives inv = 1, so the
        // result equals the background exactly.
        val a = foreground.alpha.coerceIn(0f, 1f)
        if (a >= 1f) return foreground.opaque
        val inv = 1f - a
        // Source-over per channel is fg·a + bg·(1−a); white at alpha 0.5 over black gives 127.5,
        // which rounds to 128.
        return Rgb(
            red = (foreground.red * a + background.red * inv).roundToInt().coerceIn(0, 255),
            green = (foreground.green * a + background.green * inv).roundToInt().coerceIn(0, 255),
            blue = (foreground.blue * a + background.blue * inv).roundToInt().coerceIn(0, 255)
        )
    }

    /**
     * 计算两种不透明颜色间的 WCAG 对比度。
     */
    fun ratio(foreground: Rgb, background: Rgb): Double {
        val fgLuminance = luminance(foreground)
        val bgLuminance = luminance(background)
        // Taking max over min makes the result independent of argument order and keeps it in
        // 1..21; white on black gives (1 + 0.05) / (0 + 0.05) = 21.
        return (maxOf(fgLuminance, bgLuminance) + 0.05) / (minOf(fgLuminance, bgLuminance) + 0.05)
    }

    /** 支持 alpha 前景的便捷重载：自动铺到 [background] 后计算对比度。 */
    fun ratio(foreground: Rgba, background: Rgb): Double =
        ratio(composite(foreground, background), background)

    /** 把数值映射为达标等级。 */
    fun grade(ratio: Double): ContrastGrade = when {
        // Thresholds are tested from highest to lowest, so a ratio that meets several gets the
        // highest grade.
        ratio >= ContrastGrade.Aaa.minRatio -> ContrastGrade.Aaa
        ratio >= ContrastGrade.Aa.minRatio -> ContrastGrade.Aa
        ratio >= ContrastGrade.AaLarge.minRatio -> ContrastGrade.AaLarge
        else -> ContrastGrade.Fail
    }

    /** 对比度是否达到给定尺寸分类的 AA 最低标准。 */
    fun passesAa(ratio: Double, sizeClass: TextSizeClass = TextSizeClass.Normal): Boolean =
        when (sizeClass) {
            // A ratio of 3.5 passes here for Large text but fails for Normal text.
            TextSizeClass.Large -> ratio >= AaLarge
            else -> ratio >= AaNormal
        }

    /** 对比度是否达到给定尺寸分类的 AAA 标准（大文本 4.5:1，正文 7:1）。 */
    fun passesAaa(ratio: Double, sizeClass: TextSizeClass = TextSizeClass.Normal): Boolean =
        when (sizeClass) {
            TextSizeClass.Large -> ratio >= AaNormal
            else -> ratio >= AaaNormal
        }

    /**
     * 根据文本字号（sp）与是否加粗，推断尺寸分类。
     *
     * 字号按 1.333 换算后判定，与 WCAG
     * “18pt 或 14pt 粗体以上算大文本”保持一致。
     */
    fun sizeClassOf(fontSizeSp: Float, bold: Boolean = false): TextSizeClass {
        // 24sp gives about 18.0, which is Large; 19sp gives about 14.25, which is Large only when
        // bold.
        val approxDp = fontSizeSp / 1.333f
        return when {
            approxDp >= 18f -> TextSizeClass.Large
            bold && approxDp >= 14f -> TextSizeClass.Large
            else -> TextSizeClass.Normal
        }
    }

    /**
     * 给定背景，自动选出“可读”的前景色（黑或白，谁的反差大就用谁），不依赖现有前景。
     */
    fun readableOn(background: Rgb): Rgb {
        val whiteRatio = ratio(white, background)
        val blackRatio = ratio(black, background)
        // On a tie, white is chosen.
        return if (whiteRatio >= blackRatio) white else black
    }

    /**
     * 给定半透明前景 [foreground] 与背景 [background]，校验是否达到 [minRatio]。
     * 达标则返回原前景；不达标则返回背景上反差最大的不透明纯色（黑或白）。
     */
    fun readableOn(foreground: Rgba, background: Rgb, minRatio: Double = AaNormal): Rgba {
        // The ratio is measured after compositing, so a faint foreground counts as close to the
        // background.
        val current = ratio(foreground, background)
        if (current >= minRatio) return foreground
        // The replacement is fully opaque, so the original alpha and hue are discarded.
        return readableOn(background).withAlpha(1f)
    }

    /**
     * 把不透明前景 [foreground] 向黑/白插值，找出尽可能接近原色、
     * 但在 [background] 上仍达到 [minRatio] 的变体。
     */
    fun ensureContrast(foreground: Rgb, background: Rgb, minRatio: Double = AaNormal): Rgb {
        val current = ratio(foreground, background)
        if (current >= minRatio) return foreground
        // 纯黑或纯白兜底；连它都不达标时直接返回它
        val fallback = readableOn(background)
        if (ratio(fallback, background) < minRatio) return fallback
        // 在 [foreground, fallback] 之间二分，找最接近原色且达标的插值
        var lo = 0.0
        var hi = 1.0
        // Twelve halvings narrow t to within 1/4096 of the point where the ratio crosses minRatio.
        repeat(12) {
            val mid = (lo + hi) / 2
            val candidate = lerp(foreground, fallback, mid)
            if (ratio(candidate, background) >= minRatio) hi = mid else lo = mid
        }
        // Returning hi rather than mid guarantees a color that was actually tested and passed.
        return lerp(foreground, fallback, hi)
    }

    /** 在两种不透明色之间做线性插值（[t]=0 返回 [from]，=1 返回 [to]）。 */
    fun lerp(from: Rgb, to: Rgb, t: Double): Rgb {
        // Clamping stops t outside 0..1 from extrapolating; black to white at t = 0.5 gives 127.5,
        // which rounds to 128.
        val f = t.coerceIn(0.0, 1.0)
        return Rgb(
            red = (from.red + (to.red - from.red) * f).roundToInt().coerceIn(0, 255),
            green = (from.green + (to.green - from.green) * f).roundToInt().coerceIn(0, 255),
            blue = (from.blue + (to.blue - from.blue) * f).roundToInt().coerceIn(0, 255)
        )
    }

    /**
     * 把一组命名候选前景与给定背景的对比结果聚合为 [ContrastPair] 列表，
     * 便于统一打印与断言。
     *
     * @param background 背景色
     * @param candidates `purpose → foreground` 的键值对（可半透明）
     * @param sizeClass 应用于所有配对的尺寸分类
     */
    fun pairings(
        background: Rgb,
        candidates: List<Pair<String, Rgba>>,
        sizeClass: TextSizeClass = TextSizeClass.Normal
    ): List<ContrastPair> {
        // Output keeps input order and duplicate purposes, and an empty list gives an empty
        // result; the stored foreground is the composited opaque color, not the input Rgba.
        return candidates.map { (purpose, fg) ->
            val resolved = composite(fg, background)
            val r = ratio(resolved, background)
            ContrastPair(
                purpose = purpose,
                foreground = resolved,
                background = background,
                ratio = r,
                grade = grade(r),
                sizeClass = sizeClass
            )
        }
    }

    /**
     * 从候选前景中挑出在给定背景上对比最高者，
     * 用于自动生成文字色。
     *
     * @param background 背景色
     * @param candidates 候选前景列表
     * @return 反差最高的前景；候选为空时返回 null
     */
    fun bestOn(background: Rgb, candidates: List<Rgba>): Rgba? {
        // bestOn returns null for an empty list.
        if (candidates.isEmpty()) return null
        var best = candidates[0]
        var bestRatio = ratio(composite(best, background), background)
        for (i in 1 until candidates.size) {
            val r = ratio(composite(candidates[i], background), background)
            // Strict comparison keeps the earliest candidate among ties; the original Rgba is
            // returned, not its composited form.
            if (r > bestRatio) {
                bestRatio = r
                best = candidates[i]
            }
        }
        return best
    }

    /**
     * 对一组配对生成校验报告：返回所有未达 AA 的违规项。
     *
     * @param pairs 待校验的配对列表
     * @return 包含全部配对与违规项的报告（违规列表为空即全部达标）
     */
    fun report(pairs: List<ContrastPair>): ContrastReport {
        // Each pair is judged by its own sizeClass, while the full list is still kept in the
        // report.
        val violations = pairs.filter { !it.passesAa }
        return ContrastReport(pairs = pairs, violations = violations)
    }

    // ---- 内置主题配对快捷校验 ----

    /**
     * 浅色主题内置文字/背景配对，用于回归校验。
     */
    fun lightThemePairs(): List<ContrastPair> = themePairs(
        pageBackground = Rgb(240, 242, 245),
        cardBackground = Rgb(255, 255, 255),
        primary = Rgb(61, 90, 128),
        titleText = Rgb(27, 38, 59),
        bodyText = Rgb(74, 85, 104),
        helperText = Rgb(139, 149, 165),
        placeholderText = Rgb(176, 184, 197),
        errorText = Rgb(192, 57, 43),
        successText = Rgb(56, 142, 92)
    )

    /**
     * 深色主题内置文字/背景配对，用于回归校验。
     */
    fun darkThemePairs(): List<ContrastPair> = themePairs(
        pageBackground = Rgb(15, 20, 32),
        cardBackground = Rgb(30, 38, 54),
        primary = Rgb(122, 160, 205),
        titleText = Rgb(232, 236, 244),
        bodyText = Rgb(180, 189, 204),
        helperText = Rgb(126, 138, 160),
        placeholderText = Rgb(86, 96, 117),
        errorText = Rgb(255, 155, 155),
        successText = Rgb(123, 216, 166)
    )

    /**
     * Builds twelve pairs in a fixed order from the theme colors; every pair uses the Normal size
     * class because no call overrides the default.
     */
    private fun themePairs(
        pageBackground: Rgb,
        cardBackground: Rgb,
        primary: Rgb,
        titleText: Rgb,
        bodyText: Rgb,
        helperText: Rgb,
        placeholderText: Rgb,
        errorText: Rgb,
        successText: Rgb
    ): List<ContrastPair> {
        val out = ArrayList<ContrastPair>()
        // The local helper appends to out, so the order of the add calls is the order of the
        // returned list.
        fun add(purpose: String, fg: Rgb, bg: Rgb, size: TextSizeClass = TextSizeClass.Normal) {
            val r = ratio(fg, bg)
            out.add(ContrastPair(purpose, fg, bg, r, grade(r), size))
        }
        add("标题 / 页面底", titleText, pageBackground)
        add("正文 / 页面底", bodyText, pageBackground)
        add("辅助 / 页面底", helperText, pageBackground)
        add("占位 / 页面底", placeholderText, pageBackground)
        add("标题 / 卡片底", titleText, cardBackground)
        add("正文 / 卡片底", bodyText, cardBackground)
        add("辅助 / 卡片底", helperText, cardBackground)
        // The text color on primary comes from readableOn rather than from a theme color, so this
        // pair checks the black-or-white choice.
        add("主色面文字 / 主色底", readableOn(primary), primary)
        add("错误文字 / 页面底", errorText, pageBackground)
        add("成功文字 / 页面底", successText, pageBackground)
        add("错误文字 / 卡片底", errorText, cardBackground)
        add("主色 / 页面底（强调文字）", primary, pageBackground)
        return out
    }
}
