/*
 * Turns an available width and a type step into a LineBudget: the per-line character count comes
 * from ScriptMetrics using the step's font size, a sample string and the font scale, while the
 * line cap passes through TypeScale.adaptMaxLines. apply then passes the budget's two numbers to
 * TextTruncator.fit. The object holds no state, so budget is computed first and its result is
 * handed to apply.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 折行预算计算器。根据可用宽/字号等参数给出 [LineBudget]，再用
 * [TextTruncator] 把超长文本收敛到预算范围内。
 */
object LineBudgetCalculator {

    /** 默认样本：课名典型长度。用于估算 charsPerLine。 */
    const val DefaultSample: String = "高等数学A课程 3-4 节"

    /**
     * 估算给定宽度在指定层级字号下能容纳的字符数。
     */
    fun charsPerLine(
        availableWidthDp: Float,
        step: TypeStep,
        sample: String = DefaultSample,
        fontScale: Float = 1f,
    ): Int = ScriptMetrics.charsPerLine(
        availableWidthDp,
        step.fontSizeSp,
        sample,
        fontScale,
    )

    /**
     * 构建预算：把 [maxLines] 跟随 [fontScale] 应用 AdaptUp/Down 后，
     * 给出 UI 可直接使用的 [LineBudget]。
     */
    fun budget(
        availableWidthDp: Float,
        step: TypeStep,
        maxLines: Int = step.maxLines,
        sample: String = DefaultSample,
        fontScale: Float = 1f,
    ): LineBudget {
        // The override is copied into the step so that adaptMaxLines scales the caller's cap
        // rather than the step's own default.
        val adaptedMaxLines = TypeScale.adaptMaxLines(
            step.copy(maxLines = maxLines),
            fontScale,
        )
        val chars = charsPerLine(availableWidthDp, step, sample, fontScale)
        return LineBudget(maxLines = adaptedMaxLines, charsPerLine = chars)
    }

    /**
     * 直接在文本上应用预算，得到可直接渲染的文本。
     */
    fun apply(
        text: String,
        budget: LineBudget,
        mode: TruncationMode = TruncationMode.Tail,
    ): String = TextTruncator.fit(
        text,
        budget.maxLines,
        budget.charsPerLine,
        mode,
    )
}
