package com.cyrovio.schedule.core.domain.poster

/** 用户可调的导出选项。 */
data class PosterExportOptions(
    val format: PosterExportFormat = PosterExportFormat.PNG,
    val scale: PosterExportScale = PosterExportScale.X1,
    val jpegQuality: Int = 92,
    val includeWatermark: Boolean = true,
    val includeAuthor: Boolean = true,
    val includeTimestamp: Boolean = true,
    /** 自定义水印文案；空白时用作者/品牌。 */
    val watermarkText: String = "",
    val fileNamePattern: String = PosterExport.DEFAULT_PATTERN,
    val shareAfterExport: Boolean = false,
) {
    /** 质量夹到 60..100，水印文案去首尾空白。 */
    fun normalized(): PosterExportOptions = copy(
        jpegQuality = jpegQuality.coerceIn(60, 100),
        watermarkText = watermarkText.trim(),
        fileNamePattern = fileNamePattern.trim(),
    )
}
