/*
 * Shows a server-supplied announcement dialog for one screen position while the host lifecycle is
 * resumed. A coroutine fetches announcements every minute, and fetches the inbox after each
 * successful fetch. The result of each fetch becomes the `refreshed` flag, and the announcement is
 * only looked up while that flag is true. When an announcement is displayed, it is recorded, and
 * its actions are built from its button fields and its content. No dialog is shown while an update
 * notice is pending.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.copyTextToClipboard
import com.cyrovio.schedule.compose.uikit.extractHttpUrls
import com.cyrovio.schedule.compose.uikit.openExternalUrl
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun AnnouncementPrompt(vm: AppViewModel, position: String) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Keyed like the effect below, so the flag resets to false whenever lifecycle, position,
    // apiBase or resumed changes, hiding any announcement until a new fetch succeeds.
    var refreshed by remember(lifecycleOwner.lifecycle, position, vm.apiBase, resumed) { mutableStateOf(false) }
    LaunchedEffect(lifecycleOwner.lifecycle, position, vm.apiBase, resumed) {
        if (!resumed) return@LaunchedEffect
        // Poll announcements (and the inbox after a successful refresh) once a minute while resumed
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (!isActive) return@repeatOnLifecycle
            // The Boolean returned by the fetch decides both visibility and whether the inbox is
            // fetched on the next loop pass.
            refreshed = vm.fetchAnnouncements(false)
            while (true) {
                if (refreshed) vm.fetchInbox()
                delay(60_000)
                if (!isActive) return@repeatOnLifecycle
                refreshed = vm.fetchAnnouncements(false)
            }
        }
    }
    val announcement = if (refreshed) vm.announcementFor(position) else null
    LaunchedEffect(
        resumed,
        refreshed,
        position,
        vm.announcementsLoaded,
        vm.announcements,
        vm.updateNotice,
        announcement
    ) {
        // The extra keys make presentAnnouncement run again whenever the loaded state, the list,
        // the update notice or the resolved announcement changes.
        if (resumed && refreshed) vm.presentAnnouncement(position)
    }
    // Returning here means nothing below is composed, so the announcement is neither recorded nor
    // shown.
    if (!resumed || vm.updateNotice != null || announcement == null) return
    // Keyed on the announcement, so it is recorded once per distinct announcement while it stays
    // on screen.
    LaunchedEffect(announcement) { vm.recordAnnouncementShown(announcement) }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val rawButtonTarget = announcement.buttonHref.orEmpty()
    val nativeButtonTarget = rawButtonTarget
        .takeIf { it == "donate" || it == "feedback" || it == "share" }
    val buttonIsHttp = rawButtonTarget.startsWith("https://", ignoreCase = true) ||
        rawButtonTarget.startsWith("http://", ignoreCase = true)
    // Takes the first http(s) URL in the content, and extracts again only when the content
    // changes.
    val downloadUrl = remember(announcement.content) { extractHttpUrls(announcement.content) }.firstOrNull()
    val actions = buildList {
        val actionText = announcement.buttonText
        // For example, buttonHref "share" with text dismisses the dialog, then navigates to
        // "share". A "mailto:" href fails both checks, so the code falls back to the link from the
        // content, if there is one.
        if (!actionText.isNullOrBlank() && (nativeButtonTarget != null || buttonIsHttp)) {
            add(DsDialogAction(actionText, onClick = {
                vm.dismissAnnouncement()
                if (nativeButtonTarget != null) vm.navigate(nativeButtonTarget)
                else openExternalUrl(context, rawButtonTarget, uriHandler)
            }))
        } else if (downloadUrl != null) add(DsDialogAction("打开链接", onClick = {
            openExternalUrl(context, downloadUrl, uriHandler)
        }))
        // The copy action copies the extracted URL when there is one; otherwise it copies the
        // whole content.
        if (announcement.content.isNotBlank()) {
            add(DsDialogAction(
                label = if (downloadUrl != null) "复制链接" else "复制内容",
                onClick = {
                    copyTextToClipboard(
                        context,
                        announcement.title.ifBlank { "公告" },
                        downloadUrl ?: announcement.content,
                        if (downloadUrl != null) "已复制下载链接" else "已复制公告内容"
                    )
                }
            ))
        }
        // The confirm action is always added, so the dialog always has at least one way to close.
        add(DsDialogAction(
            label = "知道了",
            role = DsDialogActionRole.Confirm,
            onClick = vm::dismissAnnouncement
        ))
    }
    DsAlertDialog(
        visible = true,
        onDismissRequest = { if (!announcement.force) vm.dismissAnnouncement() },
        title = announcement.title.ifBlank { "公告" },
        content = announcement.content,
        actions = actions
    )
}
