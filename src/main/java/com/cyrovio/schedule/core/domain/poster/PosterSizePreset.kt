package com.cyrovio.schedule.core.domain.poster

/**
 * 海报尺寸预设 —— 纯领域模型，不携带任何 UI / 平台类型。
 *
 * 声明一张图的目标交付尺寸与基准 DPI，以及使用场景与画幅比例描述。
 */
enum class PosterSizePreset(
    /** 稳定 id，持久化 / 跨进程传递用。 */
    val id: String,
    /** 中文标签。 */
    val label: String,
    /** 交付宽度（像素）。 */
    val widthPx: Int,
    /** 交付高度（像素）。 */
    val heightPx: Int,
    /** 该场景下的基准 DPI。 */
    val baseDpi: Int,
    /** 使用场景说明（desc）。 */
    val usage: String,
    /** 画幅比例描述（ratio）。 */
    val ratioLabel: String,
) {
    /** 竖版长图 —— 朋友圈 / 状态 / 群聊。 */
    STORY("story", "竖版长图", 1080, 1920, 300, "朋友圈 / 状态 / 群聊", "9:16"),

    /** 社交帖 —— 小红书 / 微博（4:5）。 */
    POST("post", "社交帖", 1080, 1350, 300, "小红书 / 微博", "4:5"),

    /** 方形 —— 头像 / 九宫格。 */
    SQUARE("square", "方形", 1080, 1080, 300, "头像 / 九宫格", "1:1"),

    /** 宽屏 —— 桌面 / 投影（160 dpi）。 */
    WIDE("wide", "宽屏", 1920, 1080, 160, "桌面 / 投影", "16:9"),

    /** A4 打印 —— 打印 / 海报栏（300 dpi）。 */
    A4("a4", "A4 打印", 2480, 3508, 300, "打印 / 海报栏", "210:297"),

    /** 手机长图 —— 相册保存 / 壁纸。 */
    PHONE("phone", "手机长图", 1440, 2560, 320, "相册保存 / 壁纸", "9:16"),

    /** 教室投屏 —— 教室大屏 / 班牌（160 dpi）。 */
    CLASSROOM("classroom", "教室投屏", 1600, 1200, 160, "教室大屏 / 班牌", "4:3"),

    /** 自定义 —— 自由画布。 */
    CUSTOM("custom", "自定义", 1080, 1440, 300, "自由画布", "3:4");

    /** 是否为打印类预设。 */
    val isPrint: Boolean get() = this == A4

    /**
     * fromId never fails: an unknown or empty id resolves to STORY, so unrecognised stored ids
     * load silently as STORY. shareable is an explicit list, not a filter over entries. It leaves
     * out CUSTOM and puts A4 before WIDE, so new presets must be added by hand.
     */
    companion object {
        /** 由稳定 id 解析（忽略大小写）；找不到时回退到 [STORY]。 */
        fun fromId(id: String): PosterSizePreset =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: STORY

        /** 可分享的预设（不含 [CUSTOM]）。 */
        val shareable: List<PosterSizePreset> = listOf(STORY, POST, SQUARE, A4, WIDE, PHONE, CLASSROOM)
    }
}
