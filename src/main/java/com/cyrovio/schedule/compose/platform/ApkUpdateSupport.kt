package com.cyrovio.schedule.compose.platform

import java.io.File
import java.io.IOException
import java.util.Locale

/** [ApkUpdater] 下载或安装失败；message 是可直接展示的提示。 */
class ApkUpdateException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** [ApkUpdater.update] 的结果。 */
sealed class ApkUpdateResult {
    data class Installed(val file: File) : ApkUpdateResult()
    /** 缺少「安装未知应用」授权；[downloaded] 是已下好的包，授权后可直接安装。 */
    data class NeedPermission(val message: String, val downloaded: File? = null) : ApkUpdateResult()
    data class Failed(val message: String) : ApkUpdateResult()
}

/** 字节数的可读写法，如 1.5 MB。 */
fun Long.formatApkSize(): String = when {
    this < 1024L -> "$this B"
    this < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", this / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", this / 1024.0 / 1024.0)
}

@JvmName("formatApkSizeOf")
fun formatApkSize(bytes: Long): String = bytes.formatApkSize()

/** HTTP 失败状态码的提示文案。 */
internal fun Int.httpErrorText(): String = when (this) {
    404 -> "服务器上没有这个安装包（HTTP 404），请稍后重新检查更新。"
    403, 401 -> "服务器拒绝下载（HTTP $this）。"
    in 500..599 -> "服务器出错（HTTP $this），请稍后重试。"
    else -> "下载失败（HTTP $this），请重试。"
}

/** 以 zip 文件头 PK\u0003\u0004 开头（APK 是 zip）。 */
internal fun File.looksLikeZip(): Boolean = runCatching {
    inputStream().use { s -> val h = ByteArray(4); s.read(h) == 4 && h[0] == 'P'.code.toByte() && h[1] == 'K'.code.toByte() && h[2] == 3.toByte() && h[3] == 4.toByte() }
}.getOrDefault(false)

/** 写入失败是否因为存储空间不足（ENOSPC）。 */
internal fun IOException.isNoSpaceLeft(): Boolean =
    generateSequence<Throwable>(this) { it.cause }.any { it.message?.contains("ENOSPC") == true || it.message?.contains("No space left", true) == true }
