/*
 * Builds spoken descriptions for controls, list and chart content and timetable entries by putting
 * ordered segments into a list and passing it to join, which drops null and blank segments and
 * joins the rest with a separator chosen by locale. Role and state words are looked up through the
 * ScriptLocale fixed at construction. Each builder decides which segments appear, often turning an
 * absent or blank value or a false flag into null so that join omits it. The class holds no
 * mutable state, so one instance can serve any number of calls.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 屏幕阅读器专用文案工坊。
 *
 * 每条文案按「主信息、角色词、状态词、补充说明」的顺序拼接，空段略去。
 */
class ScreenReaderScript(val locale: ScriptLocale = ScriptLocale.Chinese) {

    /** 把若干段拼接成一条完整的 announcement，去除空段。 */
    fun join(parts: List<String?>): String =
        parts.filterNotNull().filter { it.isNotBlank() }.let { kept ->
            val sep = if (locale == ScriptLocale.Chinese) "，" else ", "
            // Chinese uses the full-width comma with no space and English uses a comma plus a
            // space. If every segment was dropped the result is an empty string, e.g.
            // join(listOf(null, " ")) gives "".
            kept.joinToString(sep)
        }

    // ========== 角色词（一律从 ScriptLocale 派生） ==========
    fun roleWord(role: A11yRole): String = locale.roleWord(role)
    /**
     * Delegates to the locale's own lookup, so the wording for each state is decided by
     * ScriptLocale rather than in this class.
     */
    fun stateWord(state: A11yState): String = locale.stateWord(state)

    /**
     * Joins several states into one segment, and an empty collection gives an empty string. The
     * when has no else branch, so it compiles only while it covers every ScriptLocale value;
     * adding a locale means adding a branch here.
     */
    fun stateWords(states: Collection<A11yState>): String =
        when (locale) {
            // Chinese uses the ideographic enumeration comma between words, which differs from the
            // full-width comma join places between segments.
            ScriptLocale.Chinese -> states.map { it.wordZh() }.joinToString("、")
            ScriptLocale.English -> states.map { it.wordEn() }.joinToString(", ")
        }

    // ========== Announcement 构造 ==========
    fun announcement(
        text: String,
        politeness: SpeechPoliteness = SpeechPoliteness.Polite,
        role: A11yRole? = null,
    ) = com.cyrovio.schedule.core.domain.a11y.Announcement(text.trim(), politeness, role)

    // ========== 控件级文案 ==========

    /** 按钮：动作 + 角色 + 可选补充；动作为空时只念角色。 */
    fun button(label: String, hint: String? = null): String =
        join(listOf(label.takeIf { it.isNotBlank() }, roleWord(A11yRole.Button), hint))

    /** 链接：内容 + 角色 + 可选补充。 */
    fun link(label: String, hint: String? = null): String =
        join(listOf(label, roleWord(A11yRole.Link), hint))

    /** 标题：内容 + 角色 + 层级，如"第 2 级"。 */
    fun header(text: String, level: Int = 2): String =
        join(listOf(text, roleWord(A11yRole.Header), if (locale == ScriptLocale.Chinese) "第 $level 级" else "level $level"))

    /** 图像：内容 + 类别。 */
    fun image(description: String): String =
        join(listOf(description, roleWord(A11yRole.Image)))

    /** 装饰性图像：不念，返回空字符串。 */
    fun decorative(): String = ""

    /** 开关：标签 + 角色 + 开/关状态 + 可选补充。 */
    fun switch(label: String, checked: Boolean, hint: String? = null): String =
        join(listOf(label, roleWord(A11yRole.Switch), stateWord(if (checked) A11yState.On else A11yState.Off), hint))

    /** 复选框：标签 + 角色 + 选中 / 未选中 / 部分选中状态。 */
    fun checkBox(label: String, checked: Boolean, mixed: Boolean = false): String {
        // Mixed is tested first, so checkBox(label, checked = true, mixed = true) announces the
        // mixed state and ignores checked.
        val state = when {
            mixed -> A11yState.Mixed
            checked -> A11yState.Checked
            else -> A11yState.Unchecked
        }
        // A blank label is dropped by join, leaving only the role and state words to be read.
        return join(listOf(label, roleWord(A11yRole.CheckBox), stateWord(state)))
    }

    /** 单选按钮：标签 + 角色，选中时附带已选状态。 */
    fun radioButton(label: String, selected: Boolean): String =
        join(listOf(label, roleWord(A11yRole.RadioButton), if (selected) stateWord(A11yState.Selected) else null))

    /** 输入框：标签 + 角色 + 非空的当前值 + 必填状态 + 可选补充。 */
    fun editText(label: String, value: String, hint: String? = null, required: Boolean = false): String =
        join(listOf(label, roleWord(A11yRole.EditText), value.takeIf { it.isNotBlank() }, if (required) stateWord(A11yState.Required) else null, hint))

    /** 搜索框：标签 + 角色 + 非空的当前值 + 可选补充。 */
    fun searchField(label: String, value: String, hint: String? = null): String =
        join(listOf(label, roleWord(A11yRole.SearchField), value.takeIf { it.isNotBlank() }, hint))

    /** 滑块：标签 + 角色 + 当前值（带单位）+ "范围 最小 到 最大"。 */
    fun slider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, unit: String? = null): String =
        join(listOf(
            label,
            roleWord(A11yRole.Slider),
            formatNumber(value) + (unit ?: ""),
            if (locale == ScriptLocale.Chinese) "范围 ${formatNumber(range.start)} 到 ${formatNumber(range.endInclusive)}"
            else "range ${formatNumber(range.start)} to ${formatNumber(range.endInclusive)}",
        ))

    /** 步进器：标签 + 角色 + 当前值（带单位）+ "可调范围 最小 到 最大"。 */
    fun stepper(label: String, value: Int, min: Int, max: Int, unit: String? = null): String =
        join(listOf(
            label,
            roleWord(A11yRole.Stepper),
            "$value${unit ?: ""}",
            "可调范围 $min 到 $max",
        ))

    /** Tab：标签 + 角色，选中时附带已选状态。 */
    fun tab(label: String, selected: Boolean): String =
        join(listOf(label, roleWord(A11yRole.Tab), stateWord(A11yState.Selected).takeIf { selected }))

    /** 列表项：标签 + 角色 + "第 N 项，共 M 项"。 */
    fun listItem(label: String, index: Int, total: Int): String =
        join(listOf(label, roleWord(A11yRole.ListItem), if (locale == ScriptLocale.Chinese) "第 $index 项，共 $total 项" else "item $index of $total"))

    /** 列表：标签 + 角色 + 项数。 */
    fun list(label: String, count: Int): String =
        join(listOf(label, roleWord(A11yRole.List), "$count 项"))

    /** 进度：可选标签 + 角色 + "当前 / 最大" + 百分比。 */
    fun progress(value: Int, max: Int, label: String? = null): String {
        // max is raised to at least 1 only for the division, so max 0 cannot divide by zero. toInt
        // truncates, e.g. value 1 and max 3 give 33.33 and then 33, while value 5 and max 0 give
        // 500.
        val percent = (value.toFloat() / max.coerceAtLeast(1) * 100).toInt()
        // The fraction segment shows the caller's original max, so it can read 5 / 0 even though
        // the percent used 1. A null label is dropped by join.
        return join(listOf(label, roleWord(A11yRole.ProgressIndicator), "$value / $max", "$percent%"))
    }

    /** 加载中：可选标签 + 加载状态。 */
    fun loading(label: String? = null): String =
        join(listOf(label, stateWord(A11yState.Loading)))

    /** 错误：消息 + 错误状态。 */
    fun error(message: String): String =
        join(listOf(message, stateWord(A11yState.Error)))

    /** 空态：消息 + 空态状态。 */
    fun empty(message: String): String =
        join(listOf(message, stateWord(A11yState.Empty)))

    /** 对话框：标题 + 角色 + 可选正文。 */
    fun dialog(title: String, message: String? = null): String =
        join(listOf(title, roleWord(A11yRole.Dialog), message))

    /** 抽屉：标题 + 角色。 */
    fun sheet(title: String): String =
        join(listOf(title, roleWord(A11yRole.Sheet)))

    /** ComboBox：标签 + 角色 + 非空的当前值 + 选项数（大于 0 时）。 */
    fun comboBox(label: String, value: String, options: Int = 0): String {
        // Built on every call but added as a segment only when options is above zero, e.g. options
        // 3 adds 3 个选项 while the default 0 adds nothing.
        val optionsHint = "$options 个选项"
        return join(listOf(label, roleWord(A11yRole.ComboBox), value.takeIf { it.isNotBlank() }, if (options > 0) optionsHint else null))
    }

    /** 课程格子：课程名 + 教师 + 地点 + 时间，空项略去。 */
    fun course(name: String, teacher: String?, location: String?, time: String?): String =
        join(listOf(
            name,
            teacher?.takeIf { it.isNotBlank() }?.let { "教师 $it" },
            location?.takeIf { it.isNotBlank() }?.let { "地点 $it" },
            time?.takeIf { it.isNotBlank() }?.let { "时间 $it" },
        ))

    /** 时间范围："开始 到 结束"。 */
    fun timeRange(start: String, end: String): String = "$start 到 $end"

    /** 日期：日期文本 + 可选星期。 */
    fun date(iso: String, weekday: String? = null): String =
        join(listOf(iso, weekday))

    /** 选择态摘要：例"已选 3 项，共 12 项" */
    fun selectionCount(selected: Int, total: Int): String =
        if (locale == ScriptLocale.Chinese) "已选 $selected 项，共 $total 项" else "$selected of $total selected"

    /** 拖拽位置提示：标签 + "移动到第 N 项，共 M 项"。 */
    fun dragPosition(label: String, position: Int, total: Int): String =
        join(listOf(label, "移动到第 $position 项，共 $total 项"))

    /** 拖拽完成提示：标签 + "已移动到第 N 项，共 M 项"。 */
    fun dragDone(label: String, position: Int, total: Int): String =
        join(listOf(label, "已移动到第 $position 项，共 $total 项"))

    /** 图表摘要：标签 + 角色 + 数值 + 可选细节。 */
    fun chartSummary(label: String, value: String, detail: String? = null): String =
        join(listOf(label, roleWord(A11yRole.Chart), value, detail))

    /** 图表分组：标签 + 数值 + 百分比。 */
    fun chartSegment(label: String, value: Float, percent: Int): String =
        join(listOf(label, formatNumber(value), "$percent%"))

    // ========== 工具 ==========

    /** “返回”动作的文案。 */
    fun back(): String = "返回"

    /** 数字格式化：去除无意义的 .0，保留一位小数 */
    fun formatNumber(value: Float): String =
        if (value == value.toInt().toFloat()) value.toInt().toString()
        else "%.1f".format(value)

    /** 自定义动作标签：原样返回。 */
    fun customAction(label: String): String = label
}
