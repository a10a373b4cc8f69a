/*
 * Decides whether a points-gated feature may run and supplies the dialog and page scaffolding
 * around that check. pointsGate first makes sure the email is bound, using a cached or freshly
 * fetched summary, and only then asks the server to consume points. It turns the outcome into a
 * PointsGate value. EmailRequiredDialog serves the NeedEmail case. PointsPage wraps content in a
 * background and a scroll column, and pointsTypeLabel maps record type strings to display labels.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.core.network.PointsApi
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

/**
 * 使用功能前的积分拦截。
 *
 * 流程：
 * 0) 无缓存摘要时先拉取一次；若摘要显示未绑定邮箱，重新拉一次摘要确认 emailBound；
 *    仍为未绑定且账号非无限制 -> NeedEmail
 * 1) 调 consume(feature)
 *    - ok = true           -> Proceed
 *    - 其他失败            -> Blocked(原因)
 */
suspend fun pointsGate(
    pointsApi: PointsApi,
    cached: PointsApi.Summary?,
    feature: String,
): PointsGate {
    // The summary is fetched only when no cached summary is passed in.
    var summary = cached ?: pointsApi.summary()
    // A cached summary may be stale, so an unbound result is checked again; if the refetch fails,
    // the old summary is kept. For example, cached emailBound=false and fresh ok with
    // emailBound=true lets the call go on to consume.
    if (summary.ok && !summary.emailBound) {
        val fresh = pointsApi.summary()
        if (fresh.ok) summary = fresh
    }
    // If the summary is not ok, the email check is skipped and consume is still attempted;
    // unlimited accounts also skip it.
    if (summary.ok && !summary.emailBound && !summary.unlimited) {
        return PointsGate.NeedEmail
    }

    // This is the only call that spends points, and it runs only after the email check passes.
    val consumed = pointsApi.consume(feature)
    return when {
        consumed.ok -> PointsGate.Proceed
        // 服务端未给出原因时使用通用文案
        else -> PointsGate.Blocked(consumed.message.ifEmpty { "积分不足，暂时无法使用该功能" })
    }
}

/**
 * 未绑定邮箱时的引导弹窗：点「立即绑定」回调 onBind，点「暂不绑定」或关闭回调 onDismiss。
 */
@Composable
fun EmailRequiredDialog(
    onBind: () -> Unit,
    onDismiss: () -> Unit,
) {
    DsAlertDialog(
        show = true,
        title = "需先绑定邮箱",
        message = "使用该功能需先绑定邮箱",
        actions = listOf(
            DsDialogAction("暂不绑定", DsDialogActionRole.Neutral, onClick = onDismiss),
            DsDialogAction("立即绑定", DsDialogActionRole.Confirm, onClick = onBind),
        ),
        onDismissRequest = onDismiss,
    )
}

/** 积分页背景 + 滚动容器 */
@Composable
private fun PointsPage(content: @Composable (Backdrop) -> Unit) {
    val backdrop = LocalAhutBackdrop.current
    val localBackdrop = rememberLayerBackdrop()
    // A backdrop from LocalAhutBackdrop takes priority; the local layer is drawn only when none is
    // provided.
    val glassSource = backdrop ?: localBackdrop
    Box(modifier = Modifier.fillMaxSize()) {
        if (backdrop == null) {
            // Draws BackdropContent into the local layer so the content's glass effects have
            // something to sample.
            Box(modifier = Modifier.fillMaxSize().layerBackdrop(localBackdrop)) {
                BackdropContent()
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content(glassSource)
        }
    }
}

/** 积分记录类型的中文展示名 */
private fun pointsTypeLabel(type: String): String = when {
    // The first matching branch wins, so a type containing both "sign" and "email" is shown as
    // 每日签到.
    type.contains("checkin", true) || type.contains("sign", true) -> "每日签到"
    type.contains("email", true) -> "邮箱绑定"
    type.contains("invite", true) -> "邀请奖励"
    type.contains("consume", true) || type.contains("cost", true) -> "消耗"
    // "ad" matches any type containing those two letters, so it is checked after the more specific
    // keywords.
    type.contains("ad", true) -> "广告奖励"
    else -> type.ifEmpty { "记录" }
}
