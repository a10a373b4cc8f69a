/*
 * Checks accessibility descriptions against three rules and returns the findings as ScriptIssue
 * values tagged with the caller's label. Blank text is severe and stops the check, text that is
 * only a noise word is severe, and over-long or multi-line text is minor.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 新增文案时自检用，避免遗漏 contentDescription：审计可访问性描述是否合格。
 */
object ScriptAuditor {
    /** 通用词：文案只有其中一个词时视为无信息量 */
    val ChineseNoiseWords = listOf("点击", "双击", "图片", "按钮", "这里", "这个")
    val EnglishNoiseWords = listOf("tap", "click", "double tap", "image", "button", "here")

    /**
     * 审计一条描述是否质量合格。返回列出的问题点。
     */
    fun audit(label: String, description: String, locale: ScriptLocale = ScriptLocale.Chinese): List<ScriptIssue> {
        val issues = ArrayList<ScriptIssue>()
        val trimmed = description.trim()
        if (trimmed.isEmpty()) {
            issues += ScriptIssue(label, "文案为空，读屏用户听不出控件用途", severity = true)
            return issues
        }
        // 1. 只有"点击"等通用词
        val noise = if (locale == ScriptLocale.Chinese) ChineseNoiseWords else EnglishNoiseWords
        // Compares the whole trimmed text with each word, ignoring case, so "Tap" is flagged but
        // "点击查看课表" is not.
        if (noise.any { trimmed.equals(it, ignoreCase = true) }) {
            issues += ScriptIssue(label, "文案只有「${noise.first { trimmed.equals(it, ignoreCase = true) }}」这类无信息量词", severity = true)
        }
        // 2. 太长
        if (trimmed.length > 120) {
            issues += ScriptIssue(label, "文案过长（${trimmed.length} 字），读屏会念很久", severity = false)
        }
        // 3. 含换行
        if (trimmed.contains('\n')) {
            issues += ScriptIssue(label, "文案含换行，读屏会读成多段", severity = false)
        }
        return issues
    }

    /**
     * Results from each label and description pair are concatenated in input order.
     */
    fun auditAll(items: List<Pair<String, String>>, locale: ScriptLocale = ScriptLocale.Chinese): List<ScriptIssue> =
        items.flatMap { (label, description) -> audit(label, description, locale) }
}
