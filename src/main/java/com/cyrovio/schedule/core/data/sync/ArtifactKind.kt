/*
 * Classifies sync artifacts by file suffix. Each entry pairs a display label and extension with
 * import and export flags, and a lookup map built once from all entries turns a file name into its
 * kind.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 同步产物的类型。
 *
 * 每种类型带有可读标签、文件后缀以及导入、导出两个能力位：
 * - [importable]：是否可作为导入来源。
 * - [exportable]：是否可作为导出目标。
 */
enum class ArtifactKind(
    val label: String,
    val extension: String,
    val importable: Boolean,
    val exportable: Boolean
) {
    FullBackup("完整备份", "ahsb", importable = true, exportable = true),
    ScheduleBackup("课表备份", "ahsc", importable = true, exportable = true),
    CourseList("课程清单", "csv", importable = true, exportable = true),
    IcsFeed("ICS 订阅", "ics", importable = false, exportable = true),
    ShareLink("分享链接", "link", importable = true, exportable = true),
    TransferPackage("设备传输包", "txp", importable = true, exportable = true),
    SettingsSnapshot("设置快照", "ahss", importable = true, exportable = true),
    GradesSnapshot("成绩快照", "ahsg", importable = true, exportable = true),
    ExamsOnly("考试安排", "ahse", importable = true, exportable = true),
    CustomEventsOnly("自定义日程", "ahsv", importable = true, exportable = true),
    Unknown("未知文件", "bin", importable = false, exportable = false);

    companion object {
        /**
         * Keyed by extension; every entry's extension differs, so associateBy drops no entry.
         */
        private val byExtension: Map<String, ArtifactKind> =
            entries.associateBy { it.extension }

        /** 由文件名后缀解析类型，无法识别时返回 [Unknown]。 */
        fun fromFileName(name: String): ArtifactKind {
            // Takes the text after the last dot and lowercases it, so "Plan.CSV" resolves to
            // CourseList. A name with no dot, or an unlisted suffix, resolves to Unknown, and so
            // does a ".bin" file.
            val suffix = name.substringAfterLast('.', "").lowercase()
            return byExtension[suffix] ?: Unknown
        }
    }
}
