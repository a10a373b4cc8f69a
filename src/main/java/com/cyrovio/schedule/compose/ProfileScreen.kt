/*
 * Builds the user-centre screen as a scrollable column of cards: a profile header with avatar and
 * points, email binding, invite, academic-sync status and account-binding buttons. ProfileScreen
 * owns all the mutable state and passes the same holders to the panels, so a change made by one
 * panel (for example to summary or pointsUpdatedAt) shows up in the others. Points data is loaded
 * once on first composition through profileScreenReload, and the panels can trigger it again
 * through the reload callback. A one-second ticker drives the countdown shown while an email code
 * cannot be resent.
 */
package com.cyrovio.schedule.compose

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.delay

/**
 * State is held with remember, so it survives recomposition but is rebuilt when the screen leaves
 * composition; only the avatar path and the reward flag are persisted through prefs.
 */
@Composable
fun ProfileScreen(vm: AppViewModel) {
    val points = vm.core.pointsApi
    val prefs = vm.core.prefs
    val scope = rememberCoroutineScope()
    // Read once per composition; with no stored user, the name and student number below both fall
    // back to empty strings.
    val user = prefs.getUser()

    val summary = remember { mutableStateOf<PointsApi.Summary?>(null) }
    val loading = remember { mutableStateOf(true) }
    val inviteCode = remember { mutableStateOf("") }
    // Created once per composition lifetime and handed to every reload, so repeated reloads share
    // one cache instance over prefs.
    val cache = remember { TimedCache(prefs) }
    val pointsUpdatedAt = remember { mutableStateOf(0L) }
    val emailText = remember { mutableStateOf("") }
    val studentText = remember { mutableStateOf("") }
    val emailPassText = remember { mutableStateOf("") }
    val emailUnbinding = remember { mutableStateOf(false) }
    val emailCodeSent = remember { mutableStateOf(false) }
    val emailBusy = remember { mutableStateOf(false) }
    val emailMsg = remember { mutableStateOf("") }
    // Epoch millis before which a new code cannot be requested; 0 means no cooldown, and the
    // campus panel sets it.
    val emailCooldownUntil = remember { mutableStateOf(0L) }
    // Starts at the current time so the first composition computes a correct remaining time before
    // the ticker has run.
    val emailCooldownTick = remember { mutableStateOf(System.currentTimeMillis()) }
    val optimisticUnboundReset = remember { mutableStateOf(false) }
    val campusKey = "campus_email_bind_reward_shown"
    // Evaluated only on first composition; the flag is true just when the stored value under
    // campusKey is exactly "1".
    val emailRewardShown = remember { mutableStateOf(prefs.getString(campusKey) == "1") }
    // Integer division truncates: with until = 10500 and tick = 7000 the panel sees 3 seconds, and
    // with 500 ms left it already sees 0.
    val emailCooldownSeconds = if (emailCooldownUntil.value > emailCooldownTick.value) {
        ((emailCooldownUntil.value - emailCooldownTick.value) / 1000L).toInt()
    } else {
        0
    }

    // The default of false is used for the initial load and for the reload callback handed to the
    // panels; all the state holders are passed in so the helper can write results back into them.
    fun reload(forceRefresh: Boolean = false) {
        reloadProfile(scope, loading, cache, vm, points, summary, pointsUpdatedAt, inviteCode, forceRefresh)
    }

    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    // Refreshes the clock once a second until the code cooldown has passed.
    LaunchedEffect(emailCooldownUntil.value) {
        // The effect restarts whenever a new cooldown end is set; once the loop's last tick passes
        // the deadline, emailCooldownSeconds drops to 0 and the loop ends.
        while (System.currentTimeMillis() < emailCooldownUntil.value) {
            delay(1000L)
            emailCooldownTick.value = System.currentTimeMillis()
        }
    }

    GlassScreen { backdrop ->
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TabPageHeader("用户中心", onBack = { vm.selectTab("more") })

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Seeded from prefs on first composition, then updated directly by the picker so
                // the header recomposes without reading prefs again.
                val avatarPath = remember {
                    mutableStateOf(
                        vm.core.prefs.getString("campus_avatar_path").orEmpty(),
                    )
                }
                val photoPicker = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.GetContent(),
                ) { uri: Uri? ->
                    if (uri == null) return@rememberLauncherForActivityResult
                    val saved = copyToInternalAvatar(vm, uri)
                    // The path is written to prefs and state only when the copy returned a
                    // non-empty path, so an empty or null result keeps the previous avatar.
                    if (!saved.isNullOrEmpty()) {
                        vm.core.prefs.setString("campus_avatar_path", saved)
                        avatarPath.value = saved
                    }
                }
                val displayName = user?.realName?.trim().orEmpty()
                val studentNumber = user?.studentId?.trim().orEmpty()
                // The avatar letter comes from the first character of the name, unless the name is
                // empty or equals the generic "同学"; otherwise it comes from the student number,
                // and "同" is used when both are empty. For example, a name of "同学" with student
                // number "229..." yields "2".
                val initial = displayName.takeIf { it.isNotEmpty() && it != "同学" }?.firstOrNull()?.toString()
                    ?: studentNumber.firstOrNull()?.toString()
                    ?: "同"

                AhutCard(backdrop = backdrop) {
                    // Receives the shared summary, loading and inviteCode holders, so values
                    // written by a reload appear here without further wiring.
                    CheckinCardContent(
                        profileState = summary,
                        avatarPath = avatarPath.value,
                        name = displayName,
                        bindingText = if (studentNumber.isEmpty()) "" else "学号 $studentNumber",
                        initial = initial,
                        isLoadingState = loading,
                        isCacheStaleState = loading,
                        cacheTimestampState = pointsUpdatedAt,
                        cache = cache,
                        scope = scope,
                        api = points,
                        model = vm,
                        launcher = photoPicker,
                    )
                }

                AhutSectionTitle("邮箱绑定")
                AhutCard(backdrop = backdrop) {
                    // Gets the cooldown both as the writable end time and as the derived seconds,
                    // so it can start a new cooldown and also show the countdown computed above.
                    ProfCampusPanel(
                        vm = vm,
                        prefs = prefs,
                        scope = scope,
                        points = points,
                        summary = summary,
                        loading = loading,
                        campusText = emailText,
                        passwordText = emailPassText,
                        studentText = studentText,
                        codeSent = emailCodeSent,
                        flagUnbind = emailUnbinding,
                        flagBusy = emailBusy,
                        errorMessage = emailMsg,
                        codeCooldownUntil = emailCooldownUntil,
                        codeCooldownSeconds = emailCooldownSeconds,
                        optimisticUnboundReset = optimisticUnboundReset,
                        rewardPointsUpdatedAt = pointsUpdatedAt,
                        rewardBound = campusKey,
                        rewardShown = emailRewardShown,
                        reload = { reload() },
                    )
                }

                AhutSectionTitle("邀请")
                AhutCard(backdrop = backdrop) {
                    inviteCodeContent(
                        api = vm,
                        inviteCodeState = inviteCode,
                    )
                }

                AhutSectionTitle("教务账号")
                AhutCard(backdrop = backdrop) {
                    AhutText(
                        vm.jwSyncMessage.ifEmpty { "教务数据在进入 App 时自动同步。" },
                        color = palTextHelper,
                        size = 12,
                    )
                }

                AhutSectionTitle("账号绑定")
                AhutCard(backdrop = backdrop) {
                    // Remembered per vm so the button gets the same lambda instance across
                    // recompositions; the call takes no argument here, unlike the dorm and xxt
                    // buttons.
                    val goCampus = remember(vm) { { vm.openAccountGate() } }
                    AhutButton(
                        text = "绑定教务处账号",
                        onClick = goCampus,
                        modifier = Modifier.fillMaxWidth(),
                        variant = AhutButtonVariant.Secondary,
                        fullWidth = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The two buttons share the row equally through weight(1f) and differ only
                        // in the key passed to openAccountGate.
                        val goDorm = remember(vm) { { vm.openAccountGate("dorm") } }
                        AhutButton(
                            text = "绑定宿舍",
                            onClick = goDorm,
                            modifier = Modifier.weight(1f),
                            variant = AhutButtonVariant.Secondary,
                            fullWidth = true,
                        )
                        val goXxt = remember(vm) { { vm.openAccountGate("xxt") } }
                        AhutButton(
                            text = "绑定学习通",
                            onClick = goXxt,
                            modifier = Modifier.weight(1f),
                            variant = AhutButtonVariant.Secondary,
                            fullWidth = true,
                        )
                    }
                }
            }
        }
    }
}
