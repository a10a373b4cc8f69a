/*
 * Lists the export formats with their file extension, MIME type and lossy flag; fromId matches ids
 * case-insensitively and falls back to PNG.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterExportFormat(
    val id: String,
    val label: String,
    val extension: String,
    val mimeType: String,
    val lossy: Boolean
) {
    PNG("png", "PNG", "png", "image/png", lossy = false),
    JPEG("jpeg", "JPEG", "jpg", "image/jpeg", lossy = true);

    companion object {
        fun fromId(id: String): PosterExportFormat =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: PNG
    }
}
