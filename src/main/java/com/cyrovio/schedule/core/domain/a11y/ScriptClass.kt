package com.cyrovio.schedule.core.domain.a11y

/** 字符类别。 */
enum class ScriptClass {
    /**
     * Reordering these constants changes their ordinal values and compareTo order.
     */
    Han,       // CJK 表意文字
    Kana,      // 日文假名
    Hangul,    // 韩文
    Latin,     // 拉丁字母
    Digit,     // 阿拉伯数字
    Space,
    Punctuation,
    Symbol,
}
