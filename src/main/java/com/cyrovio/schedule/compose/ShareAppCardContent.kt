/*
 * Renders the app-sharing card and supplies its helpers: the share text builder, a built-in list
 * of download links and the portal URL. The composable reads link state and renders it. It writes
 * `downloading`, `err` and `status`, which the caller owns and which drive recomposition. The
 * direct-download button runs a coroutine that fetches the package into the cache, exposes it
 * through a FileProvider URI and opens the system installer. The share and copy buttons send
 * `shareMessage` to the system share sheet or the clipboard. Both report the result through
 * `status`.
 */
package com.cyrovio.schedule.compose

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.cyrovio.schedule.core.network.AppApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 分享应用卡片内容：下载地址列表、直连下载按钮、错误提示，以及分享 / 复制按钮。 */
@Composable
internal fun ColumnScope.ShareAppCardContent(
    directApkUrl: String,
    scope: CoroutineScope,
    ctx: Context,
    shareLinks: MutableState<List<AppApi.ShareLink>>,
    downloading: MutableState<Boolean>,
    err: MutableState<String>,
    status: MutableState<String>,
    shareMessage: String,
) {
    AhutText("下载地址", PalTextHelper, 11)
    Spacer(Modifier.height(4.dp))
    // An empty list is shown as a loading hint, so the caller is expected to fill `shareLinks`
    // later.
    if (shareLinks.value.isEmpty()) {
        AhutText("正在获取下载链接…", PalTextHelper, 13)
    } else {
        for (link in shareLinks.value) {
            // A blank label falls back to the raw URL, so each entry still has a heading.
            AhutText(link.label.ifEmpty { link.url }, PalAccent, 13, FontWeight.Bold)
            AhutText(
                link.url,
                PalTextPrimary,
                12,
                modifier = Modifier.clickable { openExternalUrl(ctx, link.url) },
            )
            if (link.password.isNotEmpty()) {
                AhutText("提取码：" + link.password, PalTextHelper, 12)
            }
            if (link.note.isNotEmpty()) {
                AhutText(link.note, PalTextHelper, 11)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
    Spacer(Modifier.height(2.dp))
    if (directApkUrl.isNotEmpty()) {
        AhutButton(
            if (downloading.value) "正在下载安装包…" else "直接下载安装包（自家服务器）",
            {
                // This guard and the flag set right after it stop a second tap from starting a
                // parallel download into the same file before the coroutine runs.
                if (downloading.value) return@AhutButton
                downloading.value = true
                scope.launch {
                    downloading.value = true
                    err.value = ""
                    status.value = ""
                    runCatching {
                        // The file name is fixed, so each download overwrites the previous package
                        // instead of piling copies up in the cache.
                        val dir = File(ctx.cacheDir, "apks").apply { mkdirs() }
                        val apk = File(dir, "ahut-schedule.apk")
                        com.cyrovio.schedule.AppRuntime.api.downloadFileTo(directApkUrl, apk)
                        // The authority must match a provider declared in the manifest. Otherwise
                        // this throws, and runCatching turns the exception into the red error
                        // text.
                        val uri = FileProvider.getUriForFile(
                            ctx,
                            "${ctx.packageName}.fileprovider",
                            apk,
                        )
                        val i = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Without this read grant, the installer activity could not open the
                            // content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        ctx.startActivity(i)
                    }.onFailure { e ->
                        err.value = e.message ?: "下载失败"
                    }
                    // This runs after runCatching, so the button is re-enabled after both success
                    // and failure.
                    downloading.value = false
                }
            },
            outlined = true,
        )
    }
    // The error stays visible until the next download attempt clears it.
    if (err.value.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        AhutText(err.value, PalDanger, 12)
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AhutButton(
            "分享链接",
            {
                // An empty message means no links are ready. The user gets a hint and no share
                // sheet opens.
                if (shareMessage.isEmpty()) {
                    status.value = "下载链接还没准备好，请稍后再试"
                } else {
                    shareText(ctx, "分享应用", shareMessage)
                    status.value = "已调起系统分享"
                }
            },
            outlined = true,
        )
        AhutButton(
            "复制链接",
            {
                if (shareMessage.isEmpty()) {
                    status.value = "下载链接还没准备好，请稍后再试"
                } else {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("download", shareMessage))
                    Toast.makeText(ctx, "链接已复制", Toast.LENGTH_SHORT).show()
                    status.value = "下载链接已复制到剪贴板"
                }
            },
            outlined = true,
        )
    }
}

/**
 * NEW_TASK is needed because `ctx` may not be an Activity. runCatching silently drops failures,
 * for example when no app can open the URL.
 */
private fun openExternalUrl(ctx: android.content.Context, url: String) {
    runCatching {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}

/** 多链接分享文案：每个链接一段，提取码与说明各占一行。 */
internal fun buildShareText(appName: String, links: List<AppApi.ShareLink>): String {
    // With no links the result is an empty string, which the card's buttons treat as "not ready".
    if (links.isEmpty()) return ""
    val sb = StringBuilder()
    sb.append("【").append(appName).append("】推荐使用「校园课表」App，课程表、考试与签到一屏搞定。\n\n")
    // Numbering starts at 1. For two links with labels A and B, the output holds blocks "1. A" and
    // "2. B". Each block is followed by its indented URL and any code or note lines.
    links.forEachIndexed { idx, link ->
        sb.append(idx + 1)
            .append(". ")
            .append(link.label.ifEmpty { link.url })
            .append("\n")
        sb.append("   ").append(link.url).append("\n")
        if (link.password.isNotEmpty()) {
            sb.append("   提取码：").append(link.password).append("\n")
        }
        if (link.note.isNotEmpty()) {
            sb.append("   （").append(link.note).append("）\n")
        }
    }
    // trim removes the final newline left by the last link block.
    return sb.toString().trim()
}

/**
 * List order sets the display order, so the direct server link appears first.
 */
internal fun fallbackShareLinks(): List<AppApi.ShareLink> = listOf(
    // 服务器直链放在第一位，直连自家服务器，不经网盘。
    AppApi.ShareLink(
        "server-direct",
        label = "服务器直链下载（推荐 · 最新版 · 走自家服务器，不用网盘）",
        url = "http://203.0.113.10:8080/uploads/hydrogen-v1.0.3-code248.apk",
        password = "",
        note = "自家服务器直连",
    ),
    AppApi.ShareLink(
        "lanzou",
        label = "蓝奏云下载（推荐）",
        url = "https://lanzou.example/share",
        password = "0000",
        note = "浏览器直接下载；若下载不了请用提取码打开（配网）",
    ),
    AppApi.ShareLink(
        "pan123",
        label = "123云盘下载（备用）",
        url = "https://pan123.example/share",
        password = "",
        note = "需打开 123 云盘 App 才能下载（配网）",
    ),
)

internal fun downloadUrl(vm: AppViewModel): String {
    // Trailing slashes are stripped, so a base ending in "/" still gives a single "/portal"
    // suffix. An empty apiBase uses the built-in host.
    val base = vm.apiBase.ifEmpty { "http://203.0.113.10:8080" }.trimEnd('/')
    return "$base/portal"
}

internal fun shareText(context: android.content.Context, title: String, text: String) {
    runCatching {
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The flag goes on the chooser, because the chooser is the intent actually started,
        // possibly from a non-Activity context.
        context.startActivity(
            Intent.createChooser(i, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
