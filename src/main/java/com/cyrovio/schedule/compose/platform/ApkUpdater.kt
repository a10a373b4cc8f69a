/*
 * Downloads an update package over https into the app's cache and hands it to the system installer
 * through a FileProvider URI. update drives the flow: it checks the install permission, then
 * either reuses an already downloaded file or calls download, then launchInstaller, turning
 * exceptions into ApkUpdateResult values. download keeps resume state in the apk_update cache
 * folder: a .part file, a key built from the URL and version, and the last strong ETag. It resumes
 * with Range and If-Range only when all of these agree, and otherwise starts again from zero. A
 * finished file is checked for size, moved through a candidate file, matched against this app's
 * package name, and only then renamed to update.apk.
 */
package com.cyrovio.schedule.compose.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 应用内下载安装更新包。
 *
 * - 只接受 https 下载地址。
 * - 下载到 App 私有 cacheDir，再经 FileProvider 交给系统安装器；无需存储权限，仅需
 *   「允许安装未知来源应用」授权。
 * - [update] 不会因下载或安装失败而崩溃：异常都转成 [ApkUpdateResult.Failed] 的可读提示交给界面展示。
 */
object ApkUpdater {

    /**
     * Built lazily and shared by every request. The 30-second read timeout limits each stall,
     * while callTimeout caps the whole download at 20 minutes.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.MINUTES)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    private const val mb = 1024L * 1024L
    /**
     * Hard size cap, checked both against the advertised length and against the bytes actually
     * streamed.
     */
    private const val maxApkBytes = 200L * mb
    /**
     * Minimum free space required before a download may start.
     */
    private const val minUsableBytes = 50L * mb

    /**
     * All working files live here: update.apk, update.apk.part, update.apk.source, update.etag and
     * candidate.apk.
     */
    fun updateDir(context: Context): File = File(context.cacheDir, "apk_update")
    fun apkFile(context: Context): File = File(updateDir(context), "update.apk")

    /** 是否已获准安装未知来源应用；查询失败时视为未授权。 */
    fun canInstallPackages(context: Context): Boolean =
        runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    /** 打开本应用的「安装未知应用」授权页，打不开时退回系统设置首页。能打开任一页面返回 true。 */
    fun openInstallPermissionSettings(context: Context): Boolean {
        // The package: URI opens the unknown-sources page for this app only. NEW_TASK is added
        // because the context may not be an Activity.
        val detail = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(detail)
            true
        } catch (_: Exception) {
            try {
                context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * 已授权安装权限时：复用已下载的安装包，或先下载到缓存，再调起系统安装器。
     * 未授权安装权限时：自动跳转授权页，并在 [ApkUpdateResult.NeedPermission] 里返回
     * 提示文案和已下载好的文件——用户授权返回后再调用一次即可直接调起安装器。
     */
    suspend fun update(
        context: Context,
        url: String,
        alreadyDownloaded: File? = null,
        onDownloadStart: () -> Unit = {},
        onProgress: suspend (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): ApkUpdateResult {
        // Permission is checked first, so nothing is downloaded while it is missing. The caller's
        // file is passed back so a retry can skip the download.
        if (!canInstallPackages(context)) {
            val opened = openInstallPermissionSettings(context)
            return ApkUpdateResult.NeedPermission(
                message = if (opened) {
                    "系统未允许安装未知来源应用：请在刚打开的设置页里打开「允许安装未知应用」，返回后再点一次「下载并安装」。"
                } else {
                    "系统未允许安装未知来源应用，请到「设置 - 应用 - 特殊权限 - 安装未知应用」里授权后再点一次。"
                },
                downloaded = alreadyDownloaded,
            )
        }
        // A file handed back from an earlier NeedPermission result is reused only if it still
        // exists and is non-empty. Otherwise the code falls through to a fresh download.
        if (alreadyDownloaded != null && alreadyDownloaded.exists() && alreadyDownloaded.length() > 0L) {
            return try {
                launchInstaller(context, alreadyDownloaded)
                ApkUpdateResult.Installed(alreadyDownloaded)
            } catch (e: ApkUpdateException) {
                ApkUpdateResult.Failed(e.message ?: "调起安装失败，请重试。")
            }
        }
        onDownloadStart()
        val downloaded = try {
            // expectedVersion is null here, so validation checks only the package name, and the
            // stored resume key ends in 0.
            download(context, url, null, onProgress)
        } catch (e: ApkUpdateException) {
            return ApkUpdateResult.Failed(e.message ?: "下载失败，请重试。")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApkUpdateResult.Failed("下载失败：${e.message ?: "未知错误"}")
        }
        // Permission is checked again after the possibly long download. If it is missing, the
        // finished file goes into NeedPermission so the next call installs it without downloading
        // again.
        if (!canInstallPackages(context)) {
            openInstallPermissionSettings(context)
            return ApkUpdateResult.NeedPermission(
                message = "系统未允许安装未知来源应用：请在设置页开启后返回，再点一次「下载并安装」（安装包已下好，不用重新下）。",
                downloaded = downloaded,
            )
        }
        return try {
            launchInstaller(context, downloaded)
            ApkUpdateResult.Installed(downloaded)
        } catch (e: ApkUpdateException) {
            ApkUpdateResult.Failed(e.message ?: "调起安装失败，请重试。")
        }
    }

    /** 已保存的断点续传字节数，没有临时文件时为 0。 */
    fun partialDownloadedBytes(context: Context): Long = File(updateDir(context), "update.apk.part")
        .let { if (it.exists()) it.length() else 0L }

    /**
     * 下载安装包到缓存，并校验包名与目标版本。
     * 断点续传只信任与「地址+目标版本」绑定、并带强 ETag 的临时文件；任何不确定状态都回到 0 重新下载。
     */
    suspend fun download(
        context: Context,
        url: String,
        expectedVersion: Int? = null,
        onProgress: suspend (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        if (url.isBlank()) throw ApkUpdateException("下载地址为空，请稍后重试。")
        if (!url.startsWith("https://", ignoreCase = true)) {
            throw ApkUpdateException("下载地址不是 https 链接，无法在应用内下载。")
        }

        val dir = updateDir(context)
        if (!dir.exists() && !dir.mkdirs()) {
            throw ApkUpdateException("无法创建下载目录，请重试。")
        }
        val target = apkFile(context)
        val part = File(dir, "update.apk.part")
        val sourceFile = File(dir, "update.apk.source")
        val etagFile = File(dir, "update.etag")
        // Resume key. A different URL or target version makes the saved .part file untrusted. A
        // null version is stored as 0.
        val source = "$url\n${expectedVersion ?: 0}"

        // 不复用上次留下的完整包，每次都重新下载并校验。
        target.delete()

        // Resume only when the saved key matches and the last ETag was strong. Otherwise any old
        // .part file is dropped.
        val previousEtag = readSource(etagFile).takeIf { isStrongEtag(it) }
        var resumeBytes = if (readSource(sourceFile) == source && previousEtag != null) part.length() else 0L
        if (resumeBytes == 0L) part.delete()
        // The key is written before the request so that an interrupted download leaves a .part
        // file the next run will accept.
        writeSource(sourceFile, source)

        val fit = dir.usableSpace
        // A usableSpace of 0 is let through, and only a positive value below the minimum fails.
        // For example, 30 MB free throws, and 0 continues.
        if (fit in 1 until minUsableBytes) {
            throw ApkUpdateException("手机存储空间不足（仅剩 ${fit.formatApkSize()}），请清理空间后再试。")
        }

        var response = request(url, previousEtag, resumeBytes)
        // A 416 response, or a 206 whose ETag or Content-Range does not match the saved state,
        // means the partial file cannot be extended. Part and ETag are discarded and the file is
        // requested again from byte 0; with 0 bytes, request sends no Range header.
        if (resumeBytes > 0L && (response.code == 416 || (response.code == 206 &&
                (response.header("ETag") != previousEtag || !hasCompleteRange(response, resumeBytes))))) {
            response.close()
            part.delete()
            etagFile.delete()
            resumeBytes = 0L
            response = request(url, previousEtag, 0L)
        }

        response.use { body ->
            if (!body.isSuccessful) throw ApkUpdateException(body.code.httpErrorText())
            // A 206 is accepted only as the answer to a resume, with a Content-Range that runs
            // from resumeBytes to the end.
            if (body.code == 206 && (resumeBytes == 0L || !hasCompleteRange(body, resumeBytes))) {
                throw ApkUpdateException("服务器返回的安装包分段无效，请重试。")
            }
            val nextEtag = body.header("ETag")
            // Only a strong ETag is stored for the next If-Range. A weak or missing one deletes
            // the file, which prevents the next resume.
            if (isStrongEtag(nextEtag)) writeSource(etagFile, nextEtag.orEmpty())
            else etagFile.delete()

            val payload = body.body
                ?: throw ApkUpdateException("服务器没有返回安装包内容，请稍后重试。")
            val isPartial = body.code == 206
            // A 200 to a ranged request means the server sent the whole file, for example because
            // If-Range did not match. Counting restarts at 0, and the part file is deleted so the
            // stream below overwrites rather than appends.
            if (resumeBytes > 0L && !isPartial) {
                resumeBytes = 0L
                part.delete()
            }
            // 长度未知时为 -1（或 0），下文只在大于 0 时当作总长使用。
            val expectedTotal = if (isPartial) resumeBytes + payload.contentLength() else payload.contentLength()
            if (expectedTotal > maxApkBytes) {
                throw ApkUpdateException("安装包过大（${expectedTotal.formatApkSize()}），超过 ${maxApkBytes / mb}MB 上限。")
            }
            if (payload.contentType()?.type == "text") {
                throw ApkUpdateException("该地址返回的是网页而不是安装包，请改用下方「网盘下载新版本」。")
            }

            var downloaded = resumeBytes
            var lastReported = resumeBytes
            var finished = false
            try {
                payload.byteStream().use { input ->
                    FileOutputStream(part, resumeBytes > 0L).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // downloaded includes the resumed bytes, so the cap applies to the
                            // whole file, even when the length is unknown.
                            if (downloaded > maxApkBytes) {
                                throw ApkUpdateException("安装包超过 ${maxApkBytes / mb}MB 上限，已中止下载。")
                            }
                            output.write(buffer, 0, read)
                            // Progress is throttled to every 256 KB, plus once when the expected
                            // total is reached. The total is reported as 0 when unknown.
                            if (downloaded - lastReported >= 256 * 1024 ||
                                (expectedTotal > 0L && downloaded >= expectedTotal)) {
                                lastReported = downloaded
                                onProgress(downloaded, if (expectedTotal > 0L) expectedTotal else 0L)
                            }
                        }
                        output.flush()
                    }
                }

                if (downloaded <= 0L) throw ApkUpdateException("下载到的文件是空的，请重试。")
                // When the length is known, a short or long stream is rejected. The .part file is
                // kept, so a later call can resume.
                if (expectedTotal > 0L && downloaded != expectedTotal) {
                    throw ApkUpdateException("安装包尚未下载完整，请重试。")
                }
                val candidate = File(dir, "candidate.apk")
                candidate.delete()
                // Validation runs on a renamed copy. A file that fails validation is deleted in
                // finally rather than kept as a resumable .part.
                if (!part.renameTo(candidate)) {
                    throw ApkUpdateException("无法准备安装包，请重试。")
                }
                try {
                    if (!candidate.looksLikeZip() || !validApk(context, candidate, expectedVersion)) {
                        throw ApkUpdateException("安装包与本应用或目标版本不匹配，请重新检查更新。")
                    }
                    if (!candidate.renameTo(target)) {
                        throw ApkUpdateException("无法保存安装包，请重试。")
                    }
                } finally {
                    // After a successful rename to target, the candidate no longer exists and this
                    // delete does nothing.
                    candidate.delete()
                }
                finished = true
                // Final report. When the length was unknown, the total equals the bytes received,
                // so the UI can show completion.
                onProgress(downloaded, if (expectedTotal > 0L) expectedTotal else downloaded)
            } catch (e: IOException) {
                // I/O failures are mapped to messages. The out-of-space case is reported
                // separately from a plain interruption, whose .part file is kept for resuming.
                if (e.isNoSpaceLeft()) {
                    throw ApkUpdateException("手机存储空间不足，请清理空间后再试。", e)
                }
                throw ApkUpdateException("下载中断，已保留进度，可以接着下。", e)
            } finally {
                // HTTP 已返回可用字节但写入中途失败时 part 有内容，保留给下一次继续；0 字节占位不算进度。
                if (!finished && part.exists() && part.length() == 0L) part.delete()
            }
            target
        }
    }

    /** 调起系统安装器。需用户已授予「安装未知来源应用」权限。 */
    fun launchInstaller(context: Context, file: File) {
        // Throws ApkUpdateException on every failure, which update converts into a Failed result.
        if (!file.exists() || file.length() <= 0L) {
            throw ApkUpdateException("安装包已失效，请重新下载。")
        }
        val uri = try {
            // The authority must match the FileProvider declared as packageName + ".fileprovider".
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
        } catch (e: Exception) {
            throw ApkUpdateException("无法生成安装包地址（请确认 file_paths.xml 覆盖了 apk_update/ 目录），请重试。", e)
        }
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the cache file through the content URI
            // without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(install)
        } catch (e: Exception) {
            throw ApkUpdateException("未能调起系统安装器，请改用下方「网盘下载新版本」手动安装。", e)
        }
    }

    private fun request(url: String, etag: String?, resumeBytes: Long): Response {
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")
        if (resumeBytes > 0L && etag != null) {
            // If-Range makes the server send the full file with 200 when the ETag no longer
            // matches, instead of a mismatched range.
            builder.header("Range", "bytes=$resumeBytes-")
                .header("If-Range", etag)
        }
        return try {
            http.newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw ApkUpdateException("网络连接失败，请检查网络后重试。", e)
        } catch (e: IllegalArgumentException) {
            throw ApkUpdateException("下载地址无效，请改用下方「网盘下载新版本」。", e)
        }
    }

    /** Content-Range 必须正好从 [offset] 续到文件末尾，且与响应体长度一致。 */
    private fun hasCompleteRange(response: Response, offset: Long): Boolean {
        // For example, offset 1000, "bytes 1000-4999/5000" and a body length of 4000 pass. An
        // unknown body length of -1 always fails.
        val match = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(response.header("Content-Range").orEmpty())
            ?: return false
        val start = match.groupValues[1].toLongOrNull() ?: return false
        val end = match.groupValues[2].toLongOrNull() ?: return false
        val total = match.groupValues[3].toLongOrNull() ?: return false
        val length = response.body?.contentLength() ?: -1L
        return start == offset && end >= start && end == total - 1L && length == total - start
    }

    private fun validApk(context: Context, file: File, expectedVersion: Int?): Boolean {
        // A null result means the archive could not be parsed, which counts as invalid. A version
        // mismatch is checked only when a version was requested.
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0) ?: return false
        return info.packageName == context.packageName &&
            (expectedVersion == null || info.versionCode == expectedVersion)
    }

    private fun readSource(file: File): String =
        try {
            // A missing or unreadable file reads as empty. That never passes isStrongEtag and
            // never matches a resume key, so it always forces a fresh download.
            if (file.exists()) file.readText().trim() else ""
        } catch (_: Exception) {
            ""
        }

    private fun writeSource(file: File, value: String) {
        try {
            // Write errors are ignored. The download goes ahead, and at worst the next run cannot
            // resume.
            file.writeText(value)
        } catch (_: Exception) {
        }
    }

    /** 只有带引号的强 ETag 才能用于 If-Range。 */
    private fun isStrongEtag(value: String?): Boolean =
        value != null && value.length >= 2 && value.first() == '"' && value.last() == '"'

}
