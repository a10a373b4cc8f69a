/*
 * Builds spoken accessibility labels. Each factory function fills a ScreenReaderLabel with a fixed
 * role, plus a state, value and hint taken from its arguments. compose then flattens such a label
 * into one sentence for the chosen locale. Locale is only applied in compose: the factories store
 * their Chinese default hints in the label whatever locale is used later. The page and position
 * helpers return finished Chinese sentences directly, without going through compose.
 */
package com.cyrovio.schedule.core.domain.voice

/** 可访问性 / 屏幕阅读器标签生成纯函数。 */
object ScreenReaderLabels {

    const val MaxLabelChars = 120
    const val MaxItems = 60

    /**
     * Joins the parts in a fixed order: name, optional position, role, state, value, extra, hint,
     * with a locale separator before each part after the name. For example, listItem("Math", 2, 5)
     * in the English locale gives "Math, item 2 of 5, " followed by role.en, then ", " and the
     * default hint text.
     */
    fun compose(
        label: ScreenReaderLabel,
        locale: LabelLocale = LabelLocale.Chinese,
    ): String {
        val b = StringBuilder()
        val name = label.name.trim()
        // A blank name yields an empty string, so nothing else in the label is spoken even when
        // role or hint are set.
        if (name.isBlank()) return ""
        b.append(name)
        // Position is spoken only when both numbers are present and total is positive. Position
        // itself is not range-checked, so 7 of 5 would be read as given.
        if (label.position != null && label.total != null && label.total > 0) {
            if (locale == LabelLocale.Chinese) {
                b.append("，第 ").append(label.position).append(" 项，共 ").append(label.total).append(" 项")
            } else {
                b.append(", item ").append(label.position).append(" of ").append(label.total)
            }
        }
        // The role is always appended, so every non-empty result contains at least the name and
        // the role.
        b.append(if (locale == LabelLocale.Chinese) "，" else ", ")
        b.append(if (locale == LabelLocale.Chinese) label.role.zh else label.role.en)
        label.state?.let {
            b.append(if (locale == LabelLocale.Chinese) "，" else ", ")
            b.append(if (locale == LabelLocale.Chinese) it.zh else it.en)
        }
        // Blank value, extra and hint are skipped just like nulls, which keeps doubled separators
        // out of the sentence.
        label.value?.takeIf { it.isNotBlank() }?.let {
            b.append(if (locale == LabelLocale.Chinese) "，" else ", ")
            b.append(if (locale == LabelLocale.Chinese) "值：" else "value ")
            b.append(it)
        }
        label.extra?.takeIf { it.isNotBlank() }?.let {
            b.append(if (locale == LabelLocale.Chinese) "，" else ", ")
            b.append(it)
        }
        label.hint?.takeIf { it.isNotBlank() }?.let {
            b.append(if (locale == LabelLocale.Chinese) "，" else ", ")
            b.append(it)
        }
        return b.toString()
    }

    fun heading(name: String, extra: String? = null): ScreenReaderLabel =
        ScreenReaderLabel(role = LabelRole.Heading, name = name, extra = extra)

    /**
     * A disabled button gets the Disabled state. An enabled one has no state, so compose speaks
     * none for it.
     */
    fun button(
        name: String,
        hint: String = "双击激活",
        enabled: Boolean = true,
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.Button,
            name = name,
            state = if (enabled) null else LabelState.Disabled,
            hint = hint,
        )

    fun listItem(
        name: String,
        position: Int,
        total: Int,
        state: LabelState? = null,
        value: String? = null,
        hint: String = "双击打开",
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.ListItem,
            name = name,
            state = state,
            value = value,
            hint = hint,
            position = position,
            total = total,
        )

    /**
     * The hint text is chosen from checked, so a switch label has to be rebuilt after a toggle for
     * its hint to match the new state.
     */
    fun switch(
        name: String,
        checked: Boolean,
        desc: String? = null,
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.Switch,
            name = name,
            state = if (checked) LabelState.Checked else LabelState.Unchecked,
            value = desc,
            hint = "双击${if (checked) "关闭" else "开启"}",
        )

    fun slider(
        name: String,
        value: String,
        hint: String = "上下拖动调整",
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.Slider,
            name = name,
            value = value,
            hint = hint,
        )

    fun combo(
        name: String,
        value: String,
        hint: String = "双击展开选项",
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.ComboBox,
            name = name,
            value = value,
            hint = hint,
        )

    /**
     * index goes into position unchanged, so compose reads whatever numbering base the caller
     * uses. An unselected tab carries no state.
     */
    fun tab(
        name: String,
        selected: Boolean,
        index: Int,
        total: Int,
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.Tab,
            name = name,
            state = if (selected) LabelState.Selected else null,
            hint = if (selected) "当前标签" else "双击切换",
            position = index,
            total = total,
        )

    fun status(
        name: String,
        value: String? = null,
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.Status,
            name = name,
            value = value,
        )

    /**
     * value is built from count and is never blank, so compose always speaks the count, even when
     * it is zero.
     */
    fun group(
        name: String,
        count: Int,
        hint: String? = null,
    ): ScreenReaderLabel =
        ScreenReaderLabel(
            role = LabelRole.Group,
            name = name,
            value = "$count 项",
            hint = hint,
        )

    /** 页面进入播报句。 */
    fun pageAnnouncement(page: VoicePage, itemCount: Int): String =
        "已进入${page.title}，${page.landmark}，共 $itemCount 项。"

    /** 页面状态变化句。 */
    fun pageChanged(page: VoicePage, summary: String): String =
        "${page.title}，$summary"

    /** 条目位置话术。 */
    fun positionText(position: Int, total: Int): String =
        "第 $position 项，共 $total 项"
}
