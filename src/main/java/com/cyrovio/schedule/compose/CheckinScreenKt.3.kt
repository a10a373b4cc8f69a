/*
 * Loads the points summary and invite code through a timed cache into Compose state, clears those
 * cache entries, and saves a picked avatar image into app storage. The small read and write
 * helpers each wrap one MutableState. reloadProfile raises the loading flag, then in one coroutine
 * loads the summary, publishes it to state and the view model, lowers the flag, and only
 * afterwards loads the invite code. invalidatePointsCache drops the entries stored under the same
 * cache keys that the loads use.
 */
package com.cyrovio.schedule.compose

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.CachePolicy
import com.cyrovio.schedule.core.data.PointsCacheCodec
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.data.loadCached
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

private fun readSummary(state: MutableState<PointsApi.Summary?>): PointsApi.Summary? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readMessage(state: MutableState<String>): String = state.value

private fun readErrorShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeErrorShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readResultDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeResultDialog(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readErrorMessage(state: MutableState<String>): String = state.value

private fun readInviteCode(state: MutableState<String>): String = state.value

private fun readPointsUpdatedAt(state: MutableState<Long>): Long = state.value

private fun writePointsUpdatedAt(state: MutableState<Long>, v: Long) { state.value = v }

private fun readDialogAvatarPath(state: MutableState<String>): String = state.value

private fun readInviteInput(state: MutableState<String>): String = state.value

private fun readLogsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLogsLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readLogsUpdatedAt(state: MutableState<Long>): Long = state.value

private fun writeLogsUpdatedAt(state: MutableState<Long>, v: Long) { state.value = v }

private fun readLastCheckinAt(state: MutableState<Long>): Long = state.value

private fun writeLastCheckinAt(state: MutableState<Long>, v: Long) { state.value = v }

private fun readInviteBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeInviteBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readInviteDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeInviteDialog(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * With force false, the summary uses a ten-minute cache policy and the invite code a 24 *
 * 60 = 1440-minute one. With force true, both use CachePolicy.Always instead.
 */
internal fun reloadProfile(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    cache: TimedCache,
    model: AppViewModel,
    api: PointsApi,
    summaryState: MutableState<PointsApi.Summary?>,
    pointsUpdatedAt: MutableState<Long>,
    inviteCode: MutableState<String>,
    force: Boolean = false,
) {
    writeLoading(loading, true)
    scope.launch {
        // Entries are stored under "points_summary" through PointsCacheCodec. A loaded value's ok
        // flag is what marks it a success, and its message is what serves as the failure text.
        val summaryLoad = cache.loadCached(
            key = "points_summary",
            policy = if (force) CachePolicy.Always else CachePolicy.Minutes(10),
            decode = { raw -> PointsCacheCodec.decodeSummary(raw) },
            fetch = { fetchSummary(api) },
            encode = { value -> PointsCacheCodec.encodeSummary(value) },
            accept = { value -> value.ok },
            errorText = { value -> value.message },
        )
        writeSummary(summaryState, summaryLoad.data)
        writePointsUpdatedAt(pointsUpdatedAt, summaryLoad.updatedAt)
        model.applyPointsSummary(summaryLoad.data)
        // The loading flag is lowered here, before the invite-code load starts, so it tracks only
        // the summary. The invite code then fills in later without a spinner.
        writeLoading(loading, false)
        // The invite code is cached as its raw string, since decode and encode both return their
        // input unchanged.
        val inviteLoad = cache.loadCached(
            key = "points_invite_code",
            policy = if (force) CachePolicy.Always else CachePolicy.Minutes(24 * 60),
            decode = { raw -> raw },
            fetch = { fetchInviteCode(api) },
            encode = { value -> value },
        )
        val code = inviteLoad.data
        // An empty cached/fetched code falls back to the one carried in the summary.
        if (code.isNullOrEmpty()) {
            // The fallback reads summaryLoad.data from the load above. If that summary is also
            // null, the invite code becomes the empty string.
            writeInviteCode(inviteCode, summaryLoad.data?.inviteCode.orEmpty())
        } else {
            writeInviteCode(inviteCode, code)
        }
    }
}

/**
 * These keys must match the ones passed to loadCached. "points_logs" is cleared here even though
 * it is not loaded in this code.
 */
internal fun invalidatePointsCache(cache: TimedCache) {
    cache.remove("points_summary")
    cache.remove("points_logs")
    cache.remove("points_invite_code")
}

private fun readAvatarPath(state: MutableState<String>): String = state.value

private fun writeAvatarPath(state: MutableState<String>, v: String) { state.value = v }

private fun writeSummary(state: MutableState<PointsApi.Summary?>, v: PointsApi.Summary?) { state.value = v }

private fun writeInviteCode(state: MutableState<String>, v: String) { state.value = v }

private fun ColumnScope.avatarPicked(
    avatarPath: MutableState<String>,
    model: AppViewModel,
    uri: Uri?,
) {
    // A null Uri arrives when nothing was picked. It returns early, leaving the current avatar
    // path and preference unchanged.
    if (uri == null) return
    // runCatching swallows any failure from opening or copying the stream. If the failure comes
    // before the writes below, neither the state nor the stored preference changes.
    runCatching {
        val context = model.getApplication<Application>()
        // Every pick writes to the same fixed file in filesDir, so a new avatar overwrites the
        // previous one.
        val outFile = File(context.filesDir, "avatar.png")
        context.contentResolver.openInputStream(uri)?.use { input ->
            outFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        // The same absolute path goes both to the Compose state and to the "campus_avatar_path"
        // preference.
        writeAvatarPath(avatarPath, outFile.absolutePath)
        model.core.prefs.putString("campus_avatar_path", outFile.absolutePath)
    }
}
