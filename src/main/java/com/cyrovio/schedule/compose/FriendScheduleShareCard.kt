/*
 * Renders a Compose card with two separate flows against one HTTP service: uploading the currently
 * selected schedule as a JSON snapshot to get a share code, and fetching a friend's snapshot by
 * code to import it as its own schedule. FriendScheduleShareCard keeps its UI state in remembered
 * mutable state seeded from SharedPreferences. It reads request data from vm.core's multiSchedule
 * and semesterStore on the main thread, then runs postScheduleShare or fetchScheduleShare on
 * Dispatchers.IO. Neither helper throws: each folds the HTTP status, the parsed body and any
 * exception into a result whose success flag and message drive onMessage. A successful upload
 * stores the code and token, and the next upload sends them back as existingCode and ownerToken.
 */
package com.cyrovio.schedule.compose

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.kyant.backdrop.Backdrop
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 好友共享课表卡（FriendScheduleShareCard）。
 *
 * 这里只上传“我当前选中课表”的 JSON 快照（课程 + 作息，不含学号隐私），
 * 通过 POST /api/public/schedule-share 上传。
 *
 * 两条独立流程：
 * 1) 共享我的：把当前课表快照发到服务器，拿到 6 位共享码，直接复制或系统分享发给好友。
 *    再次点击会带上已有共享码和 ownerToken 重新上传（课表变动后可刷新）。
 * 2) 看好友：好友把 6 位共享码发给你，你输入后拉取其课表快照，导入为独立课表并自动切换，
 *    就能随时知道对方什么时候下课、一起约饭/自习。
 *
 * 上传成功后会把 code/ownerToken/昵称/分享文案记到本地 SharedPreferences，用于后续刷新同一共享码。
 */

private const val PREF_NAME = "friend_schedule_share"
/**
 * Saved on every successful upload as the resolved nickname, and read once to seed the nickname
 * field.
 */
private const val KEY_MY_NICK = "my_nick"
/**
 * Code and token are always written together, and the next upload resends them through myCode and
 * myToken.
 */
private const val KEY_MY_CODE = "my_code"
private const val KEY_MY_TOKEN = "my_token"
private const val KEY_MY_SHARE_TEXT = "my_share_text"

/**
 * onChanged is called only after a friend's schedule is imported and switched to; onMessage
 * receives every result and error text from both flows.
 */
@Composable
fun FriendScheduleShareCard(
    vm: AppViewModel,
    backdrop: Backdrop,
    onChanged: () -> Unit,
    onMessage: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse the same preferences instance.
    val prefs = remember { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) }
    // The package-name check picks which appId is sent with each upload.
    val isOxygen = remember { context.packageName.contains("oxygen", ignoreCase = true) }
    val appId = if (isOxygen) "oxygen-schedule" else "campus-assistant"
    val apiBase = vm.apiBase.ifEmpty { "http://203.0.113.10:8080" }.trimEnd('/')

    // Prefers the saved nickname. Otherwise it uses the current schedule's name, unless that name
    // is "默认课表", in which case it falls back to empty.
    var nick by remember {
        mutableStateOf(
            prefs.getString(KEY_MY_NICK, null)
                ?: vm.core.multiSchedule.current()?.name?.takeIf { it != "默认课表" }.orEmpty()
        )
    }
    // An empty myCode means no upload has succeeded yet; it selects the button label and hides the
    // copy and send buttons.
    var myCode by remember { mutableStateOf(prefs.getString(KEY_MY_CODE, "").orEmpty()) }
    var myToken by remember { mutableStateOf(prefs.getString(KEY_MY_TOKEN, "").orEmpty()) }
    var shareText by remember { mutableStateOf(prefs.getString(KEY_MY_SHARE_TEXT, "").orEmpty()) }
    var friendCode by remember { mutableStateOf("") }
    // One flag guards both flows: while either request runs, both buttons are disabled and both
    // show their busy label.
    var pendingShare by remember { mutableStateOf(false) }

    AhutSectionTitle("好友共享课表")
    AhutCard(backdrop) {
        // 共享我的
        AhutText("共享我的课表（生成 6 位共享码）", PalTextPrimary, 13, FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        AhutText(
            "只上传课程与作息（不含学号和隐私）。好友输入共享码就能随时看你什么时候下课，一起约饭/自习。",
            PalTextHelper,
            11
        )
        Spacer(Modifier.height(8.dp))
        AhutTextField(
            value = nick,
            onValueChange = { nick = it.take(20) },
            placeholder = "给好友显示的昵称（如：小明）"
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            AhutButton(
                text = when {
                    pendingShare -> "处理中…"
                    myCode.isEmpty() -> "生成共享码"
                    else -> "更新共享课表"
                },
                onClick = {
                    val mgr = vm.core.multiSchedule
                    val id = mgr.currentId()
                    if (mgr.courseCount(id) == 0) {
                        // Returns before touching pendingShare, so no request is made for a
                        // schedule with zero courses.
                        onMessage("当前课表还没有课程，先导入或添加课程再共享吧")
                        return@AhutButton
                    }
                    val term = vm.core.semesterStore.selectedTerm()
                    val shareJson = mgr.exportShareJson(id)
                    val totalWeeks = vm.core.semesterStore.totalWeeks(term)
                    val semesterStart = vm.core.semesterStore.semesterStart(term).orEmpty()
                    val nickname = nick.trim().ifEmpty {
                        // A blank or whitespace-only nickname falls back to the schedule name,
                        // then to "我的课表".
                        mgr.current()?.name ?: "我的课表"
                    }
                    pendingShare = true
                    scope.launch {
                        // myCode and myToken are captured at click time; on the first upload both
                        // are empty strings.
                        val r = withContext(Dispatchers.IO) { postScheduleShare(apiBase, nickname, term, totalWeeks, semesterStart, shareJson, appId, myCode, myToken) }
                        // Cleared before the result is checked, so the buttons re-enable on
                        // failure too.
                        pendingShare = false
                        // Success needs both the flag and a non-empty code; a success response
                        // without a code goes to the failure branch.
                        if (r.success && r.code.isNotEmpty()) {
                            myCode = r.code
                            myToken = r.ownerToken
                            shareText = r.shareText
                            // apply() writes asynchronously. The stored nick is the resolved
                            // nickname, so a fallback name becomes the field's seed next time.
                            prefs.edit()
                                .putString(KEY_MY_CODE, r.code)
                                .putString(KEY_MY_TOKEN, r.ownerToken)
                                .putString(KEY_MY_NICK, nickname)
                                .putString(KEY_MY_SHARE_TEXT, r.shareText)
                                .apply()
                            onMessage("共享码已生成：${r.code}（有效期 30 天，快发给好友吧）")
                        } else {
                            // This fallback text shows only when the server reported success but
                            // sent no code, because every failure path in postScheduleShare sets a
                            // message.
                            onMessage(r.message.ifEmpty { "生成共享码失败，请检查网络" })
                        }
                    }
                },
                enabled = !pendingShare,
                compact = true
            )
            if (myCode.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                AhutButton(
                    text = "复制码",
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("课表共享码", myCode))
                        onMessage("已复制共享码：${myCode}")
                    },
                    variant = AhutButtonVariant.Secondary,
                    compact = true
                )
                Spacer(Modifier.width(8.dp))
                AhutButton(
                    text = "发给好友",
                    onClick = {
                        val toSend = shareText.ifEmpty { "我的课表共享码：${myCode}" }
                        val send = Intent(Intent.ACTION_SEND)
                        send.type = "text/plain"
                        send.putExtra(Intent.EXTRA_TEXT, toSend)
                        runCatching { context.startActivity(Intent.createChooser(send, "分享课表给好友")) }
                            .onFailure { onMessage("调起分享失败：${it.message}") }
                    },
                    compact = true
                )
            }
        }
        if (myCode.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(AhutTokens.surfaceAt(0.55f))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                AhutText(
                    "我的共享码：${myCode}（30 天内有效，课表变动后点「更新共享课表」即可）",
                    PalTextPrimary,
                    12,
                    FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        AhutText("查看好友课表（输入 6 位共享码）", PalTextPrimary, 13, FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                AhutTextField(
                    value = friendCode,
                    onValueChange = { friendCode = it.uppercase(Locale.ROOT).filter { ch -> ch.isLetterOrDigit() }.take(8) },
                    placeholder = "输入好友 6 位共享码（如 QF8K2A）"
                )
            }
            Spacer(Modifier.width(8.dp))
            AhutButton(
                text = if (pendingShare) "拉取中…" else "导入并查看",
                onClick = {
                    val code = friendCode.trim().uppercase(Locale.ROOT)
                    pendingShare = true
                    scope.launch {
                        val r = withContext(Dispatchers.IO) { fetchScheduleShare(apiBase, code) }
                        pendingShare = false
                        if (r.success && r.shareJson.isNotEmpty()) {
                            val mgr = vm.core.multiSchedule
                            // With nickname "小明" and code "QF8K2A", the owner name is
                            // "小明（QF8K2A）"; an empty nickname gives "好友（QF8K2A）".
                            val owner = r.nickname.ifEmpty { "好友" } + "（" + code + "）"
                            // Finds the first schedule whose name holds the code in full-width
                            // parentheses, matching the name built just above. Its id, or null if
                            // there is no match, is passed to importFromShareJson.
                            val require = mgr.schedules().firstOrNull { it.name.contains("（$code）") }
                            val result = mgr.importFromShareJson(owner, r.shareJson, "好友课表", require?.id)
                            // A null result from importFromShareJson is reported as a data parse
                            // failure.
                            if (result != null) {
                                val (imported, count) = result
                                // The import switches to the new schedule, bumps the view model's
                                // data, notifies the caller and clears the input, in that order.
                                mgr.switchTo(imported.id)
                                vm.bumpData()
                                onChanged()
                                friendCode = ""
                                onMessage("已导入并切换到「${imported.name}」（共 ${count} 门课）！点下方「默认课表」可随时切回自己的课表。")
                            } else {
                                onMessage("好友课表数据解析失败")
                            }
                        } else {
                            onMessage(r.message.ifEmpty { "未找到该共享码，请确认是否输错或已过期" })
                        }
                    }
                },
                enabled = !pendingShare && friendCode.length >= 4,
                compact = true
            )
        }
    }
}

private fun postScheduleShare(
    apiBase: String,
    nickname: String,
    term: String,
    totalWeeks: Int,
    semesterStart: String,
    shareJson: String,
    appId: String,
    existingCode: String,
    ownerToken: String
): ShareCreateRes {
    return try {
        // The endpoint is built by plain string concatenation onto the trimmed base.
        val conn = URL(apiBase + "/api/public/schedule-share").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Connect timeout is 10 s and read timeout is 15 s; an exceeded timeout lands in the catch
        // below.
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val body = JSONObject()
            .put("nickname", nickname)
            .put("term", term)
            .put("totalWeeks", totalWeeks)
            .put("semesterStart", semesterStart)
            .put("shareJson", shareJson)
            .put("appId", appId)
            .put("existingCode", existingCode)
            .put("ownerToken", ownerToken)
            .toString()
        // The UTF-8 body is written and the stream is closed before responseCode is read.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val status = conn.responseCode
        // Non-2xx responses read errorStream, which may be null; text is then null and parsing
        // sees an empty string.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        // An empty or non-JSON body yields null instead of throwing.
        val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
        // Success needs a 2xx status, a parsed body and "success" set to true; missing fields then
        // read as empty strings.
        if (status in 200..299 && json != null && json.optBoolean("success")) {
            ShareCreateRes(
                success = true,
                code = json.optString("code"),
                ownerToken = json.optString("ownerToken"),
                shareText = json.optString("shareText")
            )
        } else {
            val msg = json?.optString("message") ?: ""
            // If a 500 response has a non-JSON body, json is null and the message becomes "服务器返回
            // HTTP 500".
            ShareCreateRes(false, message = msg.ifEmpty { "服务器返回 HTTP $status" })
        }
    } catch (e: Exception) {
        // Any exception, such as an unreachable host, a timeout or a bad URL, becomes a failure
        // result carrying its message.
        ShareCreateRes(false, message = "网络异常：${e.message}")
    }
}

private fun fetchScheduleShare(apiBase: String, code: String): ShareFetchRes {
    return try {
        // The code is appended directly as the last path segment.
        val conn = URL(apiBase + "/api/public/schedule-share/" + code).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
        // share is null when the body is missing or has no "share" object.
        val share = json?.optJSONObject("share")
        // Besides a 2xx status and success=true, the response must include a share object; absent
        // fields inside it read as empty strings.
        if (status in 200..299 && json != null && json.optBoolean("success") && share != null) {
            ShareFetchRes(
                success = true,
                nickname = share.optString("nickname"),
                shareJson = share.optString("shareJson")
            )
        } else {
            val msg = json?.optString("message") ?: ""
            // With no server message, for example a 404 with an empty body, the result is
            // "未找到该共享码".
            ShareFetchRes(false, message = msg.ifEmpty { "未找到该共享码" })
        }
    } catch (e: Exception) {
        ShareFetchRes(false, message = "网络异常：${e.message}")
    }
}
