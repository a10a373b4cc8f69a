/*
 * Turns a quota JSON object and a loading flag into display text, then lays out the sign-in card's
 * title, hint, quota line and time-window line inside the caller's column. The card reads both
 * mutable states directly, so it redraws whenever the caller updates them.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.ScheduleRepository

import org.json.JSONObject

// This part of the file holds the helpers behind the sign-in screen:
// building the quota text and drawing the sign-in card.
private fun quotaText(quota: JSONObject?, loading: Boolean): String {
    // Loading is checked first, so an old quota is not shown while a new one is fetched.
    if (loading) return "查询中…"
    if (quota == null) return "暂无法获取（未登录或未连服务器）"
    // A missing or non-numeric field falls back to -1, which the checks below treat as unknown.
    val free = quota.optInt("freeRemaining", -1)
    val freeTotal = quota.optInt("freeTotal", -1)
    // For example, free 3 and total 5 gives the remaining-of-total form, and free 3 with no total
    // shows only 3. A missing free count shows the unavailable text whatever the total is.
    return when {
        free < 0 -> "暂无法获取"
        freeTotal >= 0 -> "剩余 $free / $freeTotal 次"
        else -> "剩余 $free 次"
    }
}

@Composable
private fun ColumnScope.SigninCard(
    hintText: String,
    todaySigned: ScheduleRepository.SignLog?,
    quotaState: MutableState<JSONObject?>,
    loadingState: MutableState<Boolean>,
) {
    AhutText("晚寝签到", palTextPrimary, 15, FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    // The hint color depends only on whether a sign log exists for today.
    val hintColor = if (todaySigned != null) palGreen else palOrange
    AhutText(hintText, hintColor, 12, FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    AhutText("代签剩余免费次数：${quotaText(quotaState.value, loadingState.value)}", palTextHelper, 12)
    AhutText("签到窗口 21:30 - 23:30 · 点击进入", palTextHelper, 11)
}
