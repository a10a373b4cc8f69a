package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.fitnessStandards
import com.cyrovio.schedule.compose.life2.CampusServices
import com.cyrovio.schedule.core.data.campus.SignupState
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** 体测记录：体测计算器每算一次记下当天的成绩（同一天只留最后一次），新的在后。 */
object FitnessRecordStore {
    const val KEY = "fitness_records"
    const val KEY_MALE = "fitness_records_male"

    fun load(prefs: AppPreferences): List<FitnessRecord> = runCatching {
        val arr = JSONArray(prefs.getString(KEY) ?: "[]")
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).run {
                FitnessRecord(getString("date"), getDouble("heightCm"), getDouble("weightKg"), getDouble("bmi"), getInt("vitalCapacity"),
                    getInt("pullUp"), getDouble("sitAndReach"), optInt("score"), optString("grade"))
            }
        }
    }.getOrDefault(emptyList())

    fun add(prefs: AppPreferences, record: FitnessRecord, male: Boolean) {
        val arr = JSONArray()
        (load(prefs).filter { it.date != record.date } + record).forEach {
            arr.put(JSONObject().put("date", it.date).put("heightCm", it.heightCm).put("weightKg", it.weightKg).put("bmi", it.bmi)
                .put("vitalCapacity", it.vitalCapacity).put("pullUp", it.pullUp).put("sitAndReach", it.sitAndReach)
                .put("score", it.score).put("grade", it.grade))
        }
        prefs.putString(KEY, arr.toString())
        prefs.putBoolean(KEY_MALE, male)
    }
}

/** Route ids of the life pages (compose/life), as [LifeRoute] opens them. */
val lifeRoutes = listOf("life-events" to "活动报名", "life-fitness-records" to "体测记录", "life-dorm-sign-history" to "签到历史", "life-points" to "积分中心")

/**
 * A life page on its data: activities from the campus activity service, fitness records from the
 * calculator, dorm sign history from the app's sign logs, points from the points API.
 */
@Composable
fun LifeRoute(vm: AppViewModel, routeId: String, onBack: () -> Unit) {
    var version by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    if (version < 0) return
    Box(Modifier.fillMaxSize()) {
        when (routeId) {
            "life-events" -> CampusServices.activity.let { s ->
                val now = LocalDateTime.now()
                val fmt = DateTimeFormatter.ofPattern("MM-dd HH:mm")
                val events = s.activities().map { a ->
                    val state = s.signupStateOf(a.id)
                    SignupEvent(
                        a.id, a.title, a.startsAt.format(fmt), a.location, s.clubOf(a)?.name.orEmpty(), a.capacity, a.signedCount,
                        signed = state == SignupState.SIGNED || state == SignupState.WAITLIST || state == SignupState.CHECKED_IN,
                        phase = when { now.isBefore(a.startsAt) -> SignupPhase.UPCOMING; now.isAfter(a.endsAt) -> SignupPhase.ENDED; else -> SignupPhase.ONGOING },
                        deadline = a.signupDeadline?.format(fmt).orEmpty(), description = a.description,
                    )
                }
                EventSignupScreen(
                    events,
                    onSignUp = { e -> message = runCatching { "报名：" + s.signUp(e.id).state.label }.getOrElse { it.message }; version++ },
                    onCancel = { e -> message = if (s.cancelSignUp(e.id)) "已取消报名" else "不能取消"; version++ },
                    onBack = onBack,
                )
            }
            "life-fitness-records" -> {
                val prefs = vm.core.prefs
                val male = prefs.getBoolean(FitnessRecordStore.KEY_MALE, true)
                FitnessRecordScreen(FitnessRecordStore.load(prefs), fitnessStandards(male), onBack = onBack, genderMale = male)
            }
            "life-dorm-sign-history" -> {
                val logs = remember(vm.dataRevision) { vm.repo.signLogs() }
                DormSignHistoryScreen(
                    logs.map { DormSignRecord(it.date, if (it.success) DormSignStatus.SIGNED else DormSignStatus.MISSING, it.time, note = it.message ?: it.location) },
                    onMakeUp = {}, onBack = onBack,
                )
            }
            "life-points" -> {
                val api = vm.core.pointsApi
                var summary by remember { mutableStateOf<com.cyrovio.schedule.core.network.PointsApi.Summary?>(null) }
                var logs by remember { mutableStateOf(emptyList<PointTransaction>()) }
                var error by remember { mutableStateOf<String?>(null) }
                LaunchedEffect(version) {
                    runCatching {
                        summary = api.summary()
                        logs = api.logs().logs.map { PointTransaction(it.id, it.detail.ifEmpty { it.type }, it.type, it.amount, it.createdAt, it.balanceAfter) }
                        error = null
                    }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "积分读取失败" }
                }
                val s = summary
                PointCenterScreen(
                    balance = s?.balance ?: 0, streakDays = s?.streakDays ?: 0, checkedInToday = s?.checkedInToday ?: false,
                    transactions = logs, rewards = emptyList(), tasks = emptyList(),
                    onRedeem = {},
                    onCheckIn = { scope.launch { message = runCatching { api.checkin().message }.getOrElse { it.message }; version++ } },
                    onBack = onBack, isLoading = s == null && error == null, errorMessage = error,
                    onRetry = { error = null; version++ },
                )
            }
        }
        message?.let { DsBadge(it, DsBadgeKind.Info, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp)) }
    }
}
