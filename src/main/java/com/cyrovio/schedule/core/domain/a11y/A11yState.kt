/*
 * Enumerates node conditions, including paired opposites such as Checked and Unchecked or On and
 * Off, and resolves each condition to a word in each language through exhaustive when expressions.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * A transient or persistent condition on a node, with its spoken word in Chinese
 * and English.
 */
enum class A11yState {
    Selected,
    Checked,
    Unchecked,
    Mixed,
    Expanded,
    Collapsed,
    Disabled,
    Required,
    Error,
    ReadOnly,
    Editable,
    Pressed,
    On,
    Off,
    Empty,
    Loading,
    ;

    /**
     * Returns the Chinese word; with no else branch, a new entry will not compile until both
     * functions cover it.
     */
    fun wordZh(): String = when (this) {
        Selected -> "已选中"
        Checked -> "已勾选"
        Unchecked -> "未勾选"
        Mixed -> "部分选中"
        Expanded -> "已展开"
        Collapsed -> "已折叠"
        Disabled -> "已禁用"
        Required -> "必填"
        Error -> "有错误"
        ReadOnly -> "只读"
        Editable -> "可编辑"
        Pressed -> "已按下"
        On -> "开"
        Off -> "关"
        Empty -> "空"
        Loading -> "加载中"
    }

    /**
     * Returns the lower-case English word; Unchecked and Mixed give multi-word phrases, not
     * checked and partially checked.
     */
    fun wordEn(): String = when (this) {
        Selected -> "selected"
        Checked -> "checked"
        Unchecked -> "not checked"
        Mixed -> "partially checked"
        Expanded -> "expanded"
        Collapsed -> "collapsed"
        Disabled -> "disabled"
        Required -> "required"
        Error -> "error"
        ReadOnly -> "read only"
        Editable -> "editable"
        Pressed -> "pressed"
        On -> "on"
        Off -> "off"
        Empty -> "empty"
        Loading -> "loading"
    }
}
