/*
 * Renders the email-binding controls from state the caller hoists: every value comes in as a
 * parameter and every change goes back out through a callback or MutableState, so this composable
 * keeps no state of its own. A spinner stands in for the form only during the first summary load.
 * After that it shows the bound status, the email and code fields, and the send, bind and unbind
 * buttons, whose work runs in sendCheckinCode, bindCheckin and unbindCheckin on the given scope.
 * The busy flags and the resend cooldown keep these actions from overlapping.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

// Email binding card of the profile section: the email field, the verification
// code field, and the send, bind and unbind actions.

@Composable
internal fun ColumnScope.EmailBindingContent(
  preferences: AppPreferences,
  model: AppViewModel,
  api: PointsApi,
  cache: TimedCache,
  appVersion: String,
  summaryLoading: Boolean,
  summary: PointsApi.Summary?,
  emailInput: String,
  onEmailInputChange: (String) -> Unit,
  codeInput: String,
  onCodeInputChange: (String) -> Unit,
  sentEmail: String,
  onSentEmailChange: (String) -> Unit,
  sending: Boolean,
  binding: Boolean,
  unbinding: Boolean,
  resendCooldown: Int,
  scope: CoroutineScope,
  summaryError: String,
  summaryErrorIsDanger: Boolean,
  localSummary: MutableState<PointsApi.Summary?>,
  onSummaryLoadingChange: (Boolean) -> Unit,
  onSummaryChange: (PointsApi.Summary?) -> Unit,
  onSummaryErrorChange: (String) -> Unit,
  lastSyncAt: MutableState<Long>,
  summaryLoadError: MutableState<String>,
  sendingChanged: (Boolean) -> Unit,
  summaryErrorIsDangerChanged: (Boolean) -> Unit,
  bindingChanged: (Boolean) -> Unit,
  unbindingChanged: (Boolean) -> Unit,
  resendCooldownChanged: (Int) -> Unit,
) {
  // studentId is null when no user is stored, and it is passed on unchanged to every action.
  val studentId = preferences.user?.studentId
  // The spinner replaces the form only while no summary exists yet, so a refresh over an existing
  // summary keeps the form on screen.
  if (summaryLoading && summary == null) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      DsSpinner(modifier = Modifier.size(18.dp), color = PalAccent)
      Spacer(modifier = Modifier.width(10.dp))
      AhutText("加载中…", PalTextHelper, sizeSp = 13)
    }
  } else {
    // A null summary counts as unbound, so a failed load still offers binding rather than
    // unbinding.
    val bound = summary?.emailBound == true
    AhutText(if (bound) "已绑定邮箱" else "未绑定邮箱", color = PalTextHelper, sizeSp = 11)
    if (bound) {
      Spacer(modifier = Modifier.height(2.dp))
      AhutText(summary?.email ?: "-", color = PalGreen, sizeSp = 14, weight = FontWeight.Bold)
      Spacer(modifier = Modifier.height(4.dp))
      // emailBindRewarded changes only this hint, telling a bound user whether a rebind would earn
      // the reward again.
      AhutText(
        if (summary?.emailBindRewarded == true) "换绑不会重复发放绑定奖励。" else "邮箱可用于接收签到提醒。",
        color = PalTextHelper,
        sizeSp = 11,
      )
    }
    Spacer(modifier = Modifier.height(8.dp))
    AhutTextField(
      value = emailInput,
      onValueChange = {
        onEmailInputChange(it)
        // A code sent to another address no longer applies once the email changes.
        if (sentEmail.isNotEmpty() && !sentEmail.equals(it.trim(), ignoreCase = true)) {
          onSentEmailChange("")
          onCodeInputChange("")
        }
      },
      label = "邮箱",
      placeholder = if (bound) "换绑到新邮箱" else "请输入邮箱",
      modifier = Modifier.fillMaxWidth(),
    )
    Spacer(modifier = Modifier.height(8.dp))
    // Input is reduced to digits and capped at six, so pasting "12-34 567" stores "123456".
    AhutTextField(
      value = codeInput,
      onValueChange = { onCodeInputChange(it.filter(Char::isDigit).take(6)) },
      label = "验证码",
      placeholder = "请输入邮箱收到的 6 位验证码",
      modifier = Modifier.fillMaxWidth(),
      keyboardType = KeyboardType.Number,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // Branch order sets priority: an active send beats the cooldown, which beats the resend label,
    // so a cooldown of 30 shows "30 秒后可重发" even after a code was sent.
    val label = when {
      sending -> "发送中…"
      resendCooldown > 0 -> "${resendCooldown} 秒后可重发"
      sentEmail.isNotEmpty() -> "重新发送验证码"
      else -> "发送验证码"
    }
    // emailInput is passed as typed. The button stays disabled while sending, while cooling down,
    // or while a bind or unbind is in progress.
    AhutButton(
      text = label,
      onClick = {
        sendCheckinCode(scope, emailInput, sendingChanged, api, studentId, onSentEmailChange, onCodeInputChange, onSummaryErrorChange, summaryErrorIsDangerChanged, resendCooldownChanged)
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = !sending && resendCooldown <= 0 && !binding && !unbinding,
      variant = AhutButtonVariant.Secondary,
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      val bindLabel = when {
        binding -> "处理中…"
        bound -> "换绑邮箱"
        else -> "绑定邮箱"
      }
      // bindCheckin receives bound, summary, codeInput and sentEmail as they stood at this
      // composition, and it reports its results through the same callbacks and MutableStates the
      // parent owns.
      AhutButton(
        text = bindLabel,
        onClick = {
          bindCheckin(scope, emailInput, summaryErrorChanged = onSummaryErrorChange, summaryErrorIsDangerChanged = summaryErrorIsDangerChanged, model = model, studentId = studentId, cache = cache, appVersion = appVersion, localSummary = localSummary, preferences = preferences, codeInput = codeInput, bindingChanged = bindingChanged, sentEmail = sentEmail, sentEmailChanged = onSentEmailChange, codeInputChanged = onCodeInputChange, bound = bound, summary = summary, onSummaryChanged = onSummaryChange, summaryLoadingChanged = onSummaryLoadingChange, api = api, lastSyncAt = lastSyncAt, summaryLoadError = summaryLoadError)
        },
        modifier = Modifier.weight(1f),
        enabled = !binding && !unbinding,
      )
      // Unbind appears only when bound. Both buttons take weight 1f, so they split the row
      // equally, and bind fills the row alone otherwise.
      if (bound) {
        val unbindLabel = if (unbinding) "解绑中…" else "解绑"
        AhutButton(
          text = unbindLabel,
          onClick = {
            unbindCheckin(scope, unbindingChanged, summaryErrorChanged = onSummaryErrorChange, summaryErrorIsDangerChanged = summaryErrorIsDangerChanged, model = model, studentId = studentId, cache = cache, summary = summary, api = api, onSummaryChanged = onSummaryChange, summaryLoadingChanged = onSummaryLoadingChange, lastSyncAt = lastSyncAt, summaryLoadError = summaryLoadError)
          },
          modifier = Modifier.weight(1f),
          enabled = !binding && !unbinding,
          variant = AhutButtonVariant.Danger,
        )
      }
    }
  }
  // The error sits outside the loading branch, so it stays visible under the spinner;
  // summaryErrorIsDanger picks PalDanger over PalAccent.
  if (summaryError.isNotEmpty()) {
    Spacer(modifier = Modifier.height(8.dp))
    AhutText(
      summaryError,
      color = if (summaryErrorIsDanger) PalDanger else PalAccent,
      sizeSp = 12,
      weight = FontWeight.Bold,
    )
  }
}
