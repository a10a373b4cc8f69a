/*
 * Builds the share-app page. A one-shot effect fetches share links and an app name from the API
 * into remembered state, and uses built-in links when the fetch fails or returns none. Each
 * recomposition derives the share text and QR target URL from that state. The state holders
 * themselves go to the share card, so the card can update the status, copied flag and message. A
 * status line appears below the cards only when the status text is non-empty.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.AppApi

// Share-app screen: loads the share links and app name in an effect, derives the share text
// and download addresses, and lays out the glass page with a share card and a QR instructions card.
@Composable
fun ShareAppScreen(model: AppViewModel) {
    val context = LocalContext.current
    val statusText = remember { mutableStateOf("") }
    val links = remember { mutableStateOf(emptyList<AppApi.ShareLink>()) }
    // This default name survives when the server sends an empty name, because the effect falls
    // back to the current value.
    val appName = remember { mutableStateOf("校园课表") }
    val scope = rememberCoroutineScope()
    val copied = remember { mutableStateOf(false) }
    val copyMessage = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the screen enters composition. runCatching turns any
    // exception from getShareLinks into null, so a network failure takes the fallback branch
    // instead of crashing.
    LaunchedEffect(Unit) {
        val fetched = runCatching { model.core.appApi.getShareLinks() }.getOrNull()
        // A successful response with an empty links list is treated like a failure: fallback links
        // are written and the app name is left unchanged.
        if (fetched != null && fetched.links.isNotEmpty()) {
            writeShareLinks(links, fetched.links)
            val appNameValue = fetched.appName.ifEmpty { readAppName(appName) }
            writeAppName(appName, appNameValue)
        } else {
            writeShareLinks(links, fallbackShareLinks())
        }
    }

    // Recomputed on every recomposition from current state. Before the effect writes links the
    // list is empty, so qrUrl below is "". It also stays "" if no link has id server-direct and
    // none contains the fixed host string.
    val shareText = buildShareText(readAppName(appName), readShareLinks(links))
    // Prefer the direct server link, otherwise any link pointing at the server address.
    val qrUrl = (
        readShareLinks(links).firstOrNull { it.id == "server-direct" } ?:
            readShareLinks(links).firstOrNull { it.url?.contains("203.0.113.10") == true }
            )?.url ?: ""

    val pageUrl = downloadUrl(model)

    GlassScreen { backdrop ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AhutSectionTitle(title = "分享应用")
            AhutCard(backdrop = backdrop) {
                // Receives the MutableState holders rather than their values, so the card can
                // write links and status. The copied flag is passed as downloading and copyMessage
                // as err.
                ShareAppCardContent(
                    directApkUrl = qrUrl,
                    scope = scope,
                    ctx = context,
                    shareLinks = links,
                    downloading = copied,
                    err = copyMessage,
                    status = statusText,
                    shareMessage = shareText,
                )
            }
            AhutSectionTitle(title = "二维码说明")
            AhutCard(backdrop = backdrop) {
                AhutText(text = "扫码下载", color = palTextPrimary, fontSizeSp = 14, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                AhutText(
                    text = "把上方下载链接粘贴到任意二维码生成工具即可生成下载二维码，他人扫码后在浏览器打开即可获取安装包。",
                    color = palTextHelper,
                    fontSizeSp = 12,
                )
                Spacer(Modifier.height(6.dp))
                AhutText(
                    text = "也可直接点「分享链接」，通过微信 / QQ 等应用把下载链接发给好友。",
                    color = palTextHelper,
                    fontSizeSp = 11,
                )
                Spacer(Modifier.height(6.dp))
                AhutText(text = "网页版下载页：$pageUrl", color = palTextHelper, fontSizeSp = 11)
            }
            // Reads the same holder the card writes, so a status set inside the card shows up here
            // on the next recomposition.
            if (readStatusText(statusText).isNotEmpty()) {
                AhutText(
                    text = readStatusText(statusText),
                    color = palAccent,
                    fontSizeSp = 12,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * Reads .value during composition, which subscribes the calling composable to later changes of
 * this state.
 */
private fun readStatusText(state: MutableState<String>): String = state.value

private fun readAppName(state: MutableState<String>): String = state.value

private fun writeAppName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readShareLinks(state: MutableState<List<AppApi.ShareLink>>): List<AppApi.ShareLink> = state.value

/**
 * Assigning .value triggers recomposition of every reader, which recomputes shareText and qrUrl
 * from the new list.
 */
private fun writeShareLinks(state: MutableState<List<AppApi.ShareLink>>, value: List<AppApi.ShareLink>) {
    state.value = value
}
