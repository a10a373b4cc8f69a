/*
 * Handles the check-in card's actions against PointsApi: daily sign-in, binding an invite code,
 * and switching auto sign (copying or sharing the invite code moved to CheckinRoute.kt). The composable keeps all UI
 * state as MutableState values, and these helpers write to them from coroutines launched in the
 * caller's scope. After a successful server change, the helpers invalidate the TimedCache entries
 * for points, rank records and sign result before fetching again, so later reads do not return
 * stale values. A failed fetch leaves the previous points and rank in place.
 */
package com.cyrovio.schedule.compose

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Marks the card busy, clears the message and starts the check-in request.
private fun startCheckin(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    inviteMessage: MutableState<String>,
    api: PointsApi,
    cache: TimedCache,
    todaySigned: MutableState<Boolean>,
    model: AppViewModel,
    points: MutableState<Int?>,
    rank: MutableState<Int?>,
    isLoggedIn: MutableState<Boolean>,
    autoSignEnabled: MutableState<Boolean>,
    cloudTokenStored: MutableState<Boolean>,
) {
    // Busy is set before launching so the card shows the request at once. It is cleared at the end
    // of the coroutine on both the success and the error path.
    setBusy(busy, true)
    setInviteText(inviteMessage, "")
    scope.launch {
        // The user id comes from prefs with an empty-string default. The result decides between
        // refreshing state and showing the server's error message.
        when (val result = api.signIn(model.core.prefs.getString(ConfigKeys.USER_ID, ""))) {
            is NetworkResult.Success -> {
                cache.invalidate(CloudPointsKeys.USER_POINTS, CloudPointsKeys.RANK_RECORDS, CloudPointsKeys.SIGN_RESULT)
                todaySigned.value = true; isLoggedIn.value = true
                // Points and rank are fetched one after the other here, not in parallel as in
                // bindInvite. Each is written only when its own call succeeds, and a success with
                // null data writes null.
                val p = api.getUserPoints(model.core.prefs.getString(ConfigKeys.USER_ID, ""))
                val r = api.getPointsRecords(page = 1, limit = 20)
                if (p is NetworkResult.Success) points.value = p.data.data?.points
                if (r is NetworkResult.Success) rank.value = r.data.data?.myRank
            }
            is NetworkResult.Error -> setInviteText(inviteMessage, result.message)
        }
        setBusy(busy, false)
    }
}

// Invite-code input and bind button shown inside the check-in card.
@Composable
private fun ColumnScope.InviteCodeSection(
    scope: kotlinx.coroutines.CoroutineScope,
    api: PointsApi,
    cache: TimedCache,
    model: AppViewModel,
    codeInput: MutableState<String>,
    bindingCode: MutableState<Boolean>,
    inviteMessage: MutableState<String>,
    points: MutableState<Int?>,
    rank: MutableState<Int?>,
    todaySigned: MutableState<Boolean>,
    isLoggedIn: MutableState<Boolean>,
    autoSignEnabled: MutableState<Boolean>,
    cloudTokenStored: MutableState<Boolean>,
) {
    AhutTextField(
        value = inputText(codeInput),
        onValueChange = { setInviteInput(codeInput, it) },
        label = "请输入邀请码",
        modifier = Modifier.fillMaxWidth(),
        placeholder = "邀请码",
    )
    Spacer(Modifier.height(8.dp))
    // While isBinding(bindingCode) is true, the button is disabled and relabelled. A second bind
    // cannot start from this button until the coroutine in bindInvite finishes.
    AhutButton(
        text = if (isBinding(bindingCode)) "绑定中…" else "绑定",
        onClick = { bindInvite(scope, codeInput, inviteMessage, bindingCode, api, cache, points, model, rank, todaySigned, isLoggedIn, autoSignEnabled, cloudTokenStored) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBinding(bindingCode)
    )
}

private fun isAutoSignEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoSignEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onAutoSignChanged(model: AppViewModel, autoSignEnabled: MutableState<Boolean>, enabled: Boolean) {
    setAutoSignEnabled(autoSignEnabled, enabled)
    // The stored value is read back from the state after the write, so prefs get "1" or "0" to
    // match what the switch now holds.
    model.core.prefs.putString("campus_cloud_auto_sign", if (isAutoSignEnabled(autoSignEnabled)) "1" else "0")
}

private fun bindInvite(
    scope: kotlinx.coroutines.CoroutineScope,
    codeInput: MutableState<String>,
    inviteMessage: MutableState<String>,
    bindingCode: MutableState<Boolean>,
    api: PointsApi,
    cache: TimedCache,
    points: MutableState<Int?>,
    model: AppViewModel,
    rank: MutableState<Int?>,
    todaySigned: MutableState<Boolean>,
    isLoggedIn: MutableState<Boolean>,
    autoSignEnabled: MutableState<Boolean>,
    cloudTokenStored: MutableState<Boolean>,
) {
    // Blank or whitespace-only input stops here with a prompt and never reaches the network. Any
    // other input is trimmed before it is sent.
    if (inputText(codeInput).isBlank()) { setInviteText(inviteMessage, "请输入邀请码"); return }
    setChecking(bindingCode, true); setInviteText(inviteMessage, "")
    scope.launch {
        when (val result = api.bindCloudInviteCode(inputText(codeInput).trim())) {
            is NetworkResult.Success -> {
                cache.invalidate(CloudPointsKeys.USER_POINTS, CloudPointsKeys.RANK_RECORDS, CloudPointsKeys.SIGN_RESULT)
                // The three refreshes start in parallel on the caller's scope. All of them are
                // awaited before any state is written.
                val pts = scope.async { api.getUserPoints(model.core.prefs.getString(ConfigKeys.USER_ID, "")) }
                val rankResult = scope.async { api.getPointsRecords(page = 1, limit = 20) }
                val signResult = scope.async { api.getSignResult(model.core.prefs.getString(ConfigKeys.USER_ID, "")) }
                val p = pts.await(); val r = rankResult.await(); val s = signResult.await()
                if (p is NetworkResult.Success) points.value = p.data.data?.points
                if (r is NetworkResult.Success) rank.value = r.data.data?.myRank
                // A non-null sign-result payload counts as already signed today. Null data sets
                // todaySigned to false, while a failed call leaves it unchanged.
                if (s is NetworkResult.Success) { todaySigned.value = s.data.data != null; isLoggedIn.value = true }
                setInviteText(inviteMessage, "绑定成功"); onAutoSignChanged(model, autoSignEnabled, true)
            }
            is NetworkResult.Error -> {
                cache.invalidate(CloudPointsKeys.USER_POINTS, CloudPointsKeys.RANK_RECORDS, CloudPointsKeys.SIGN_RESULT)
                // A bind error is checked against the sign-result endpoint. If that call succeeds,
                // the account is treated as already configured, and the flow ends like a
                // successful bind that uses the existing setup instead of reporting failure.
                val signResult = api.getSignResult(model.core.prefs.getString(ConfigKeys.USER_ID, ""))
                if (signResult is NetworkResult.Success) {
                    // An empty YX_COOKIE is stored and the cloud token is marked as stored. Points
                    // and rank are then refreshed one after the other.
                    model.core.prefs.putString(ConfigKeys.YX_COOKIE, "")
                    cloudTokenStored.value = true; isLoggedIn.value = true; todaySigned.value = signResult.data.data != null
                    val p = api.getUserPoints(model.core.prefs.getString(ConfigKeys.USER_ID, ""))
                    val r = api.getPointsRecords(page = 1, limit = 20)
                    if (p is NetworkResult.Success) points.value = p.data.data?.points
                    if (r is NetworkResult.Success) rank.value = r.data.data?.myRank
                    setInviteText(inviteMessage, "邀请码已绑定，使用您现有的签到配置"); onAutoSignChanged(model, autoSignEnabled, true)
                } else { val errMsg = (result as NetworkResult.Error).message; setInviteText(inviteMessage, errMsg.ifBlank { "绑定失败" }) }
            }
        }
        // The binding flag is cleared after every outcome, including the already-bound path and
        // the failure path.
        setBusy(bindingCode, false)
    }
}
