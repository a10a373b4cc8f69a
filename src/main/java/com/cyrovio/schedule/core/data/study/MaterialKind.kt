/*
 * Material categories, each with a Chinese label for display.
 */
package com.cyrovio.schedule.core.data.study

/** 资料分类。 */
enum class MaterialKind(val label: String) {
    SLIDE("课件"),
    DOC("文档"),
    VIDEO("视频"),
    AUDIO("音频"),
    PAPER("试卷"),
    NOTE("笔记"),
    BOOK("教材"),
    LINK("链接"),
}
