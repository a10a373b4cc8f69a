/*
 * Groups one page's screen-reader labels and offers role filtering, per-locale texts, one spoken
 * string and an audit. joined reads the title, then the summary if it is present, then each
 * numbered item. audit gathers every rule violation, and isClean reruns the audit on each read.
 */
package com.cyrovio.schedule.core.domain.voice

data class VoiceLabelSet(
    val page: VoicePage,
    val title: String,
    val items: List<ScreenReaderLabel>,
    val summary: String = ""
) {
    val size: Int get() = items.size
    val isEmpty: Boolean get() = items.isEmpty()

    /** 按角色筛选标签。 */
    fun byRole(role: LabelRole): List<ScreenReaderLabel> = items.filter { it.role == role }

    /** 展开为字符串列表，可选择语言。 */
    fun texts(locale: LabelLocale = LabelLocale.Chinese): List<String> =
        items.map { it.text(locale) }

    /**
     * 拼接为单段可朗读文本，按标题 -> 摘要 -> 逐项描述。
     */
    fun joined(locale: LabelLocale = LabelLocale.Chinese): String = buildString {
        append("$title。")
        // A blank summary is skipped, so no empty sentence is spoken.
        if (summary.isNotBlank()) append("$summary。")
        items.forEachIndexed { i, it ->
            append("第 ${i + 1} 项，").append(it.text(locale)).append("。")
        }
    }

    /** 审计标签集合，返回问题列表。 */
    fun audit(): List<LabelIssue> {
        val issues = mutableListOf<LabelIssue>()
        if (items.isEmpty()) {
            // Issues that concern the whole set carry index -1 instead of an item position.
            issues += LabelIssue(LabelIssueCode.EmptySet, "页面没有任何可朗读标签", -1)
        }
        val seen = mutableMapOf<String, Int>()
        items.forEachIndexed { i, it ->
            if (it.name.isBlank()) {
                issues += LabelIssue(LabelIssueCode.MissingName, "第 ${i + 1} 项没有名称", i)
            }
            // The length and duplicate checks use text() with its default locale, not a locale
            // passed to texts or joined.
            val text = it.text()
            if (text.length > 120) {
                issues += LabelIssue(LabelIssueCode.TooLong, "第 ${i + 1} 项标签 ${text.length} 字，超过 120 字上限", i)
            }
            if (it.isInteractive && it.hint.isNullOrBlank()) {
                issues += LabelIssue(LabelIssueCode.MissingHint, "第 ${i + 1} 项是${it.role.zh}，但没有操作提示", i)
            }
            // put returns and replaces the earlier index, so each repeat points to the latest
            // earlier copy: equal items 0, 2 and 5 report 2 against 0 and 5 against 2.
            val prev = seen.put(text, i)
            if (prev != null) {
                issues += LabelIssue(LabelIssueCode.DuplicateLabel, "第 ${i + 1} 项与第 ${prev + 1} 项标签重复：$text", i)
            }
        }
        if (items.size > 60) {
            issues += LabelIssue(LabelIssueCode.TooManyItems, "标签数量 ${items.size} 超过 60，建议分页", -1)
        }
        return issues
    }

    /** 审计是否通过。 */
    val isClean: Boolean get() = audit().isEmpty()
}
