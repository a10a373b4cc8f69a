/*
 * Stand-in for the campus data the campus modules (compose/life2) would be given: card account and
 * spending, dining halls and menus, dorm, clinic, parcels, library, activities, sport venues and
 * emergency contacts. install() builds each module's core/data/campus service from the seed
 * (stubs/servers/seeds/campus.json) and hands it to CampusServices; from then on each answer is
 * computed by the service from its state. Dates in the seed count from the run's day.
 */
package com.cyrovio.schedule.stubs

import com.cyrovio.schedule.compose.life2.CampusServices
import com.cyrovio.schedule.core.data.campus.*
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth

object CampusSeed {
    fun install(path: String = System.getProperty("campus.seed", "stubs/servers/seeds/campus.json")) = install(JSONObject(File(path).readText()))

    fun install(seed: JSONObject) {
        seed.getJSONObject("card").let { c ->
            val a = c.getJSONObject("account")
            val s = CampusCardService(CampusCardAccount(a.getString("cardNo"), a.getString("holderName"), a.getLong("balanceCents"), a.optLong("subsidyCents")))
            c.list("spend").forEach { s.consume(it.getLong("amountCents"), it.getString("merchant"), CardSpendCategory.valueOf(it.getString("category")), now = it.at("at")) }
            CampusServices.card = s
        }
        seed.getJSONObject("dining").let { d ->
            CampusServices.dining = DiningService(
                d.list("halls").map { DiningHall(it.getString("id"), it.getString("name"), it.optString("building"), avgWaitMinutes = it.optInt("avgWaitMinutes"), rating = it.optDouble("rating", 0.0)) },
                d.list("windows").map { DiningWindow(it.getString("id"), it.getString("hallId"), it.getString("name"), DiningCategory.valueOf(it.getString("category")), it.getLong("priceLowCents"), it.getLong("priceHighCents"), it.strings("signatureDishes")) },
                d.list("menus").map { m ->
                    DailyMenu(m.day("date"), m.getString("hallId"), m.getString("windowId"), m.list("dishes").map {
                        MenuDish(it.getString("id"), it.getString("windowId"), it.getString("name"), it.getLong("priceCents"), vegetarian = it.optBoolean("vegetarian"))
                    })
                },
                d.list("queues").map { QueueSnapshot(it.getString("windowId"), it.getInt("waitMinutes"), it.getInt("dinersAhead"), it.at("at")) },
            )
        }
        seed.getJSONObject("dorm").let { d ->
            CampusServices.dorm = DormService(
                d.list("buildings").map { DormBuilding(it.getString("id"), it.getString("name"), DormPolicy.valueOf(it.getString("policy")), it.optInt("floors", 6), it.optInt("roomCount"), it.optInt("distanceToTeachingMeters")) },
                d.list("rooms").map { DormRoom(it.getString("id"), it.getString("buildingId"), it.getInt("floor"), it.getString("roomNumber"), it.optInt("bedCount", 4), it.optInt("occupancy"), windowFacing = it.optString("windowFacing"), isCurrent = it.optBoolean("isCurrent")) },
                d.list("tickets").map { RepairTicket(it.getString("id"), RepairCategory.valueOf(it.getString("category")), it.getString("title"), it.optString("description"), RepairState.valueOf(it.getString("state")), it.at("submittedAt"), buildingId = it.optString("buildingId"), roomNumber = it.optString("roomNumber")) },
                d.list("bills").map {
                    UtilityBill(it.getString("id"), YearMonth.now().plusMonths(it.getString("month").toLong()), it.getDouble("electricStartKwh"), it.getDouble("electricEndKwh"),
                        it.getDouble("waterStartTons"), it.getDouble("waterEndTons"), it.getDouble("electricRateCentsPerKwh"), it.getDouble("waterRateCentsPerTon"), it.optBoolean("paid"))
                },
                d.list("access").map { AccessRecord(it.getString("id"), it.at("at"), it.getString("gate"), AccessDirection.valueOf(it.getString("direction")), AccessResult.valueOf(it.getString("result")), note = it.optString("note")) },
            )
        }
        seed.getJSONObject("clinic").let { c ->
            CampusServices.clinic = ClinicService(
                c.list("departments").map { ClinicDepartment(it.getString("id"), it.getString("name"), ClinicDepartmentKind.valueOf(it.getString("kind")), it.optString("floor"), it.optString("phone"), tags = it.strings("tags")) },
                c.list("doctors").map { ClinicDoctor(it.getString("id"), it.getString("departmentId"), it.getString("name"), it.optString("title", "主治医师"), it.optInt("yearsOfPractice"), it.optString("specialty"), it.optLong("consultationFeeCents")) },
                c.list("slots").map { ClinicSlot(it.getString("id"), it.getString("departmentId"), it.getString("doctorId"), it.day("date"), it.getInt("startMinute"), it.getInt("endMinute"), it.getInt("capacity"), it.optInt("booked"), it.optLong("feeCents"), it.optString("room")) },
                records = c.list("records").map { MedicalRecord(it.getString("id"), it.at("at"), it.getString("departmentName"), MedicalRecordKind.valueOf(it.getString("kind")), it.getString("diagnosis"), it.optString("prescription"), it.optLong("costCents")) },
            )
        }
        seed.getJSONObject("logistics").let { l ->
            CampusServices.logistics = LogisticsService(
                l.list("parcels").map { ParcelOf(it) },
                l.list("stations").map { PickupStation(it.getString("id"), it.getString("name"), it.optString("building"), it.optString("address"), hours = it.hours(), phone = it.optString("phone")) },
            )
        }
        seed.getJSONObject("library").let { l ->
            CampusServices.library = LibraryService(
                l.list("books").map { BookItem(it.getString("id"), it.getString("title"), it.getString("author"), category = BookCategory.valueOf(it.getString("category")), publisher = it.optString("publisher"), totalCopies = it.optInt("totalCopies", 1), availableCopies = it.optInt("availableCopies", 1), shelfLocation = it.optString("shelfLocation"), hot = it.optBoolean("hot")) },
                l.list("loans").map { LoanRecord(it.getString("id"), it.getString("bookId"), it.getString("bookTitle"), it.day("borrowedAt"), it.day("dueAt")) },
            )
        }
        seed.getJSONObject("activity").let { a ->
            CampusServices.activity = ActivityService(
                a.list("activities").map {
                    CampusActivity(it.getString("id"), it.getString("title"), it.optString("clubId"), ActivityCategory.valueOf(it.getString("category")), it.at("startsAt"), it.at("endsAt"),
                        it.optString("location"), it.optInt("capacity"), it.optInt("signedCount"), it.optDouble("creditPoints", 0.0), checkinCode = it.optString("checkinCode"))
                },
                a.list("clubs").map { Club(it.getString("id"), it.getString("name"), ActivityCategory.valueOf(it.getString("category")), it.optString("presidentName"), it.optInt("memberCount"), it.optBoolean("recruiting")) },
            )
        }
        seed.getJSONObject("sport").let { s ->
            CampusServices.sport = SportService(
                s.list("venues").map { SportVenue(it.getString("id"), it.getString("name"), VenueKind.valueOf(it.getString("kind")), it.optString("building"), openHours = it.hours(), hourlyFeeCents = it.optLong("hourlyFeeCents"), facilities = it.strings("facilities"), requiresBooking = it.optBoolean("requiresBooking", true)) },
                checkIns = s.list("checkIns").map { SportCheckIn(it.getString("id"), it.getString("venueId"), it.day("date"), it.getInt("minutes"), it.optString("kind")) },
                standards = s.list("standards").map { FitnessStandard(FitnessItem.valueOf(it.getString("item")), it.getDouble("maleQualified"), it.getDouble("femaleQualified"), it.optDouble("maleExcellent").takeIf { v -> !v.isNaN() }, it.optDouble("femaleExcellent").takeIf { v -> !v.isNaN() }) },
            )
        }
        seed.getJSONObject("emergency").let { e ->
            CampusServices.emergency = EmergencyService(
                e.list("contacts").map { EmergencyContact(it.getString("id"), it.getString("name"), it.getString("phone"), EmergencyKind.valueOf(it.getString("kind")), order = it.optInt("order", 100)) },
                e.list("bulletins").map { SafetyBulletin(it.getString("id"), it.getString("title"), it.getString("body"), BulletinLevel.valueOf(it.getString("level")), it.day("publishedAt"), it.optInt("effectiveDays", 7)) },
                e.list("lostClues").map { LostClue(it.getString("id"), it.getString("title"), it.optString("description"), LostClueCategory.valueOf(it.getString("category")), it.optString("location"), contact = it.optString("contact")) },
                e.list("assemblyPoints").map { AssemblyPoint(it.getString("id"), it.getString("name"), it.optString("description"), it.optInt("capacity"), building = it.optString("building")) },
            )
        }
    }

    private fun ParcelOf(o: JSONObject) = Parcel(
        o.getString("id"), ExpressCompany.valueOf(o.getString("company")), o.getString("trackingNo"), o.getString("packageName"), ParcelState.valueOf(o.getString("state")),
        o.optString("stationId").ifEmpty { null }, if (o.has("arrivedAt")) o.at("arrivedAt") else null, o.optString("pickupCode"), o.optLong("feeCents"),
    )

    private fun JSONObject.list(name: String): List<JSONObject> = optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
    private fun JSONObject.strings(name: String): List<String> = optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    /** "+N" / "-N": N days from the run's day. */
    private fun JSONObject.day(name: String): LocalDate = LocalDate.now().plusDays(getString(name).trim().toLong())

    /** "+N HH:mm": that time N days from the run's day. */
    private fun JSONObject.at(name: String): LocalDateTime {
        val (days, time) = getString(name).trim().split(' ')
        return LocalDate.now().plusDays(days.toLong()).atTime(LocalTime.parse(time))
    }

    /** [[startMinute, endMinute], ...] */
    private fun JSONObject.hours(): OpeningHours = OpeningHours(optJSONArray("hours")?.let { a ->
        (0 until a.length()).map { i -> (a.get(i) as JSONArray).let { OpeningWindow(it.getInt(0), it.getInt(1)) } }
    } ?: emptyList())
}
