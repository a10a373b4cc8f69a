package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AhutText
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.core.data.campus.ActivityService
import com.cyrovio.schedule.core.data.campus.CampusCardService
import com.cyrovio.schedule.core.data.campus.ClinicDepartment
import com.cyrovio.schedule.core.data.campus.ClinicService
import com.cyrovio.schedule.core.data.campus.DiningService
import com.cyrovio.schedule.core.data.campus.DormService
import com.cyrovio.schedule.core.data.campus.EmergencyScenario
import com.cyrovio.schedule.core.data.campus.EmergencyService
import com.cyrovio.schedule.core.data.campus.LibraryService
import com.cyrovio.schedule.core.data.campus.LogisticsService
import com.cyrovio.schedule.core.data.campus.SportService
import com.cyrovio.schedule.core.data.campus.weekdayLabel
import java.time.LocalDate

/**
 * The campus modules' services, one per module, in memory for the app's run. They start empty; a
 * run that has the campus data gives it here (the stand-ins seed them).
 */
object CampusServices {
    var card = CampusCardService()
    var dining = DiningService()
    var dorm = DormService()
    var clinic = ClinicService()
    var logistics = LogisticsService()
    var library = LibraryService()
    var activity = ActivityService()
    var sport = SportService()
    var emergency = EmergencyService()
}

/** Route id of a campus module: `campus-card`, `campus-dining`...; the directory is `campus-info`. */
fun campusRouteId(module: CampusModule): String =
    if (module == CampusModule.DIRECTORY) "campus-info" else "campus-" + module.name.lowercase()

/** 校园模块入口：每个 [CampusModule] 一枚芯片，点开它的页面。 */
@Composable
fun CampusModuleLinks(vm: AppViewModel) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        AhutText("校园服务", size = 15)
        (CampusModule.entries.map { it.title to campusRouteId(it) } + com.cyrovio.schedule.compose.life.lifeRoutes.map { it.second to it.first }).chunked(4).forEach { row ->
            androidx.compose.foundation.layout.Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (title, id) -> CampusActionButton(title, { vm.navigate(id) }, tone = CampusButtonTone.Neutral, compact = true) }
            }
        }
    }
}

/**
 * A campus module's page on its service: each button acts on the service, then the page is drawn
 * again from the service's state; the service's answer shows at the bottom.
 */
@Composable
fun CampusModuleRoute(routeId: String, onBack: () -> Unit) {
    var version by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    val done: (String?) -> Unit = { message = it; version++ }
    val today = LocalDate.now()
    // Read here, so a change draws the page again from the services (the screens keep their tabs).
    if (version < 0) return
    Box(Modifier.fillMaxSize()) {
        run {
            when (routeId) {
                "campus-card" -> CampusServices.card.let { s ->
                    CampusCardScreen(
                        account = s.account(), transactions = s.transactions(), onBack = onBack,
                        orders = s.rechargeOrders(),
                        onRecharge = { cents, channel -> done(s.recharge(cents, channel).message) },
                        onReportLost = { done(s.reportLost().message) },
                        onReissue = { done(s.reissue().message) },
                        dailyAverageCents = s.dailyAverageOver(3),
                    )
                }
                "campus-dining" -> CampusServices.dining.let { s ->
                    CampusDiningScreen(
                        halls = s.halls(), onBack = onBack,
                        windowsOfHall = { s.windowsOf(it) },
                        menusOfHall = { s.menuOf(it, today) },
                        insightOfHall = { s.insightOf(it, today) },
                        queues = s.queues(), allDishes = s.searchDishes(),
                        onRefreshQueue = { done(null) },
                        menuDateLabel = weekdayLabel(today),
                    )
                }
                "campus-dorm" -> CampusServices.dorm.let { s ->
                    CampusDormScreen(
                        onBack = onBack, buildings = s.buildings(), currentRoom = s.currentRoom(),
                        currentBuilding = s.currentBuilding(), tickets = s.tickets(), bills = s.bills(),
                        accessRecords = s.accessRecords(),
                        onSubmitRepair = { category, title, detail ->
                            val room = s.currentRoom()
                            s.submitRepair(category, title, detail, buildingId = room?.buildingId.orEmpty(), roomNumber = room?.roomNumber.orEmpty())
                            done("已提交报修：$title")
                        },
                        onCancelRepair = { done(if (s.cancelRepair(it)) "已撤单" else "该报修单不能撤销") },
                        onPayBill = { done(if (s.payBill(it)) "已缴费" else "该账单已缴") },
                    )
                }
                "campus-clinic" -> CampusServices.clinic.let { s ->
                    var triage by remember { mutableStateOf(emptyList<ClinicDepartment>()) }
                    CampusClinicScreen(
                        departments = s.departments(), onBack = onBack,
                        doctorsOf = { s.doctorsOf(it) }, slotsOf = { s.slotsOf(it, today) },
                        appointments = s.appointments(), records = s.records(),
                        onBook = { slotId, name, symptom -> done(s.book(slotId, name, symptom).message) },
                        onCancel = { done(if (s.cancel(it)) "已取消预约" else "该预约不能取消") },
                        triageResult = triage, onTriage = { triage = s.triage(it) },
                        healthTips = s.healthTips(), dateLabel = " · $today",
                    )
                }
                "campus-logistics" -> CampusServices.logistics.let { s ->
                    CampusLogisticsScreen(
                        parcels = s.parcels(), onBack = onBack, stations = s.stations(),
                        companyCounts = s.companyBreakdown(), overdueCount = s.overdueCount(),
                        onMarkPickedUp = { done(if (s.markPickedUp(it)) "已取件" else "该包裹不在待取状态") },
                        onRefresh = { done(s.pickupReminder()) },
                    )
                }
                "campus-library" -> CampusServices.library.let { s ->
                    CampusLibraryScreen(
                        books = s.books(), onBack = onBack, loans = s.loans(), reservations = s.reservations(),
                        requests = s.purchaseRequests(),
                        loanStateOf = { s.loanState(it) }, overdueDaysOf = { s.overdueDays(it) },
                        fineCentsOf = { s.fineCents(it) }, waitlistOf = { s.waitlistCount(it.id) },
                        onBorrow = { done(s.borrow(it).message) },
                        onRenew = { done(s.renew(it).message) },
                        onReturn = { done(s.returnBook(it).message) },
                        onReserve = { done(s.reserve(it).message) },
                        onCancelReservation = { done(if (s.cancelReservation(it)) "已取消预约" else "该预约不能取消") },
                        onRequestPurchase = { title, author, reason -> s.requestPurchase(title, author, reason = reason); done("已提交荐购：$title") },
                    )
                }
                "campus-activity" -> CampusServices.activity.let { s ->
                    CampusActivityCenterScreen(
                        activities = s.activities(), onBack = onBack, clubs = s.clubs(), signups = s.mySignups(),
                        totalCredit = s.totalCredit(), creditByCategory = s.creditByCategory(),
                        signupStateOf = { s.signupStateOf(it) }, clubOf = { s.clubOf(it) },
                        onSignUp = { id -> done(runCatching { "报名：" + s.signUp(id).state.label }.getOrElse { it.message }) },
                        onCancelSignUp = { done(if (s.cancelSignUp(it)) "已取消报名" else "不能取消") },
                        onCheckIn = { id, code -> done(if (s.checkIn(id, code) != null) "签到成功" else "签到码不对或未报名") },
                    )
                }
                "campus-sport" -> CampusServices.sport.let { s ->
                    CampusSportScreen(
                        venues = s.venues(), onBack = onBack, bookings = s.bookings(), checkIns = s.checkIns(),
                        standards = s.standards(),
                        freeSlotsOf = { venue, date -> s.freeSlots(venue.id, runCatching { LocalDate.parse(date) }.getOrDefault(today)) },
                        onBook = { id, date, start, end -> done(s.book(id, runCatching { LocalDate.parse(date) }.getOrDefault(today), start, end).message) },
                        onCancelBooking = { done(if (s.cancelBooking(it)) "已取消预约" else "该预约不能取消") },
                        onCheckIn = { id, minutes -> s.checkIn(id, today, minutes); done("已打卡 $minutes 分钟") },
                        bookingDate = today.toString(), monthlyMinutes = s.monthlyMinutes(), checkInStreak = s.checkInStreak(),
                    )
                }
                "campus-emergency" -> CampusServices.emergency.let { s ->
                    var scenario by remember { mutableStateOf(EmergencyScenario.GENERAL) }
                    CampusEmergencyScreen(
                        onBack = onBack, plan = s.plan(scenario), scenario = scenario,
                        onScenarioChange = { scenario = it },
                        contacts = s.contacts(), bulletins = s.activeBulletins(), lostClues = s.lostClues(),
                        assemblyPoints = s.assemblyPoints(), checklist = s.checklist(),
                        onCall = { done("拨打 ${it.name}：${it.phone}") },
                        onClaimClue = { done(if (s.claim(it)) "已认领" else "该线索不能认领") },
                        onPublishClue = { title, detail, category, location -> s.publishLostClue(title, detail, category, location); done("已发布：$title") },
                    )
                }
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { AhutText("未找到页面「$routeId」") }
            }
        }
        message?.let { DsBadge(it, DsBadgeKind.Info, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp)) }
    }
}
