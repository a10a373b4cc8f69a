/*
 * Finds http(s) links in plain text to list them or render them as clickable Compose text, and
 * also copies text to the clipboard or opens a link outside the app. One regex plus a
 * trailing-punctuation trim serve both extractHttpUrls and buildLinkAnnotatedString, each dropping
 * results of 10 characters or fewer. DsLinkableText caches the annotated string per text and
 * color, and a click on a link goes to openExternalUrl, which tries the Compose UriHandler before
 * an ACTION_VIEW intent.
 */
package com.cyrovio.schedule.compose.uikit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

// ---------------------------------------------------------------------------
// 文本中的 http(s) 链接：识别、复制、外链打开
// ---------------------------------------------------------------------------

/** 中文文本常见终止符，避免 URL 贪婪吞到汉字 */
private val HTTP_URL_REGEX = Regex(
    """https?://[^\s\u4e00-\u9fff<>"'（）()【】\[\]《》「」『』]+""",
    RegexOption.IGNORE_CASE,
)

/**
 * Stripped from the end of a match, since the regex still lets ASCII and full-width sentence
 * punctuation into a URL.
 */
private val TRAILING_PUNCTUATION = setOf('.', ',', ';', '!', '?', ':', '。', '，', '；', '！', '？', '、')

fun extractHttpUrls(text: String): List<String> {
    if (text.isBlank()) return emptyList()
    return HTTP_URL_REGEX.findAll(text)
        .map { it.value.trimUrlTrailing() }
        .filter { it.length > 10 } // 过滤过短的误识别
        .distinct()
        .toList()
}

/**
 * Walks back from the end while the last character is in TRAILING_PUNCTUATION, so "x.com?!"
 * becomes "x.com".
 */
private fun String.trimUrlTrailing(): String {
    var end = length
    while (end > 0 && this[end - 1] in TRAILING_PUNCTUATION) {
        end--
    }
    return substring(0, end)
}

/** 复制文本到系统剪贴板 */
fun copyTextToClipboard(context: Context, label: String, text: String, toastMessage: String = "已复制到剪贴板") {
    // Any exception is swallowed; the return inside the inline runCatching exits the whole
    // function when no ClipboardManager is available, so no toast appears.
    runCatching {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        manager.setPrimaryClip(ClipData.newPlainText(label, text))
        if (toastMessage.isNotBlank()) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
        }
    }
}

/** 打开 http(s) 链接：优先使用 UriHandler，失败时交给系统浏览器 */
fun openExternalUrl(context: Context, url: String, uriHandler: UriHandler? = null) {
    val trimmed = url.trim()
    if (!trimmed.startsWith("http://", true) && !trimmed.startsWith("https://", true)) return
    // Counts as opened only if a handler was given and openUri did not throw; otherwise the intent
    // below is tried.
    val opened = uriHandler?.runCatching { openUri(trimmed) }?.isSuccess == true
    if (!opened) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; a failure here
            // is swallowed.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

private fun buildLinkAnnotatedString(
    text: String,
    linkColor: Color,
    onOpenUrl: (String) -> Unit,
): AnnotatedString {
    val builder = AnnotatedString.Builder()
    builder.append(text)
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = linkColor,
            textDecoration = TextDecoration.Underline,
        ),
    )
    HTTP_URL_REGEX.findAll(text).forEach { match ->
        val url = match.value.trimUrlTrailing()
        if (url.length <= 10) return@forEach
        val start = match.range.first
        val end = start + url.length
        builder.addLink(
            LinkAnnotation.Url(
                url = url,
                styles = linkStyles,
                linkInteractionListener = { onOpenUrl(url) },
            ),
            start,
            end,
        )
    }
    return builder.toAnnotatedString()
}

/**
 * 将 http(s) 链接渲染为可点击文本（点击在外部浏览器打开）。
 */
@Composable
fun DsLinkableText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    linkColor: Color = DsColor.primary,
    selectable: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Rebuilt only when text or linkColor changes; the click lambda keeps the context and
    // uriHandler read when it was built.
    val annotated = remember(text, linkColor) {
        buildLinkAnnotatedString(
            text = text,
            linkColor = linkColor,
            onOpenUrl = { url -> openExternalUrl(context, url, uriHandler) },
        )
    }
    if (selectable) {
        // When selectable, the modifier goes on the SelectionContainer rather than on the text.
        SelectionContainer(modifier = modifier) {
            BasicText(
                text = annotated,
                style = style,
                overflow = overflow,
                maxLines = maxLines,
            )
        }
    } else {
        BasicText(
            text = annotated,
            style = style,
            overflow = overflow,
            maxLines = maxLines,
            modifier = modifier,
        )
    }
}
