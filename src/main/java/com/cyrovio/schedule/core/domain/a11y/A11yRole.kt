/*
 * Names the kinds of on-screen node that an accessibility layer can describe, and maps each kind
 * to a role word in two languages through two exhaustive when expressions.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * What a node *is*. Provides the spoken role word in Chinese and English.
 */
enum class A11yRole {
    /**
     * The spoken words come from wordZh and wordEn, not from these entry names, so renaming an
     * entry leaves the speech unchanged.
     */
    Button,
    Link,
    Header,
    Image,
    ImageButton,
    EditText,
    CheckBox,
    Switch,
    RadioButton,
    Slider,
    Stepper,
    Tab,
    TabList,
    List,
    ListItem,
    Dialog,
    Alert,
    Status,
    ProgressIndicator,
    SearchField,
    ComboBox,
    Picker,
    DateField,
    Sheet,
    Chart,
    Toolbar,
    NavigationBar,
    Snackbar,
    Tooltip,
    Group,
    Card,
    Divider,
    TimeField,

    /** Segmented control / chip row where exactly one item is active. */
    ToggleGroup,
    /**
     * This semicolon ends the entry list and is required because member functions follow it.
     */
    ;

    /**
     * Returns the Chinese role word; the when has no else branch, so a new entry will not compile
     * until it is given a word here.
     */
    fun wordZh(): String = when (this) {
        Button -> "按钮"
        Link -> "链接"
        Header -> "标题"
        Image -> "图片"
        ImageButton -> "图片按钮"
        EditText -> "编辑框"
        CheckBox -> "复选框"
        Switch -> "开关"
        RadioButton -> "单选按钮"
        Slider -> "滑块"
        Stepper -> "步进器"
        Tab -> "标签"
        TabList -> "标签栏"
        List -> "列表"
        ListItem -> "列表项"
        Dialog -> "对话框"
        Alert -> "提示"
        Status -> "状态"
        ProgressIndicator -> "进度条"
        SearchField -> "搜索框"
        ComboBox -> "选择框"
        Picker -> "选择器"
        DateField -> "日期"
        Sheet -> "底部抽屉"
        Chart -> "图表"
        Toolbar -> "工具栏"
        NavigationBar -> "导航栏"
        Snackbar -> "通知"
        Tooltip -> "提示文字"
        Group -> "分组"
        Card -> "卡片"
        Divider -> "分隔线"
        TimeField -> "时间"
        ToggleGroup -> "分段控件"
    }

    /**
     * Returns the lower-case English role word, which can differ from the entry name; for example,
     * Header gives heading and Snackbar gives notification.
     */
    fun wordEn(): String = when (this) {
        Button -> "button"
        Link -> "link"
        Header -> "heading"
        Image -> "image"
        // Multi-word roles come out as separate spaced words; for example, ImageButton gives image
        // button.
        ImageButton -> "image button"
        EditText -> "edit field"
        CheckBox -> "checkbox"
        Switch -> "switch"
        RadioButton -> "radio button"
        Slider -> "slider"
        Stepper -> "stepper"
        Tab -> "tab"
        TabList -> "tab list"
        List -> "list"
        ListItem -> "list item"
        Dialog -> "dialog"
        Alert -> "alert"
        Status -> "status"
        ProgressIndicator -> "progress bar"
        SearchField -> "search field"
        ComboBox -> "combo box"
        Picker -> "picker"
        DateField -> "date"
        Sheet -> "bottom sheet"
        Chart -> "chart"
        Toolbar -> "toolbar"
        NavigationBar -> "navigation bar"
        Snackbar -> "notification"
        Tooltip -> "tooltip"
        Group -> "group"
        Card -> "card"
        Divider -> "divider"
        TimeField -> "time"
        ToggleGroup -> "toggle group"
    }
}
