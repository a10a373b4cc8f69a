/*
 * Keeps an in-memory activity catalogue, club list and signup ledger, seeded from constructor
 * lists and changed in place. Sign-up, cancel and check-in replace list items with copies and keep
 * each activity's signedCount in step with its SIGNED records. Cancelling frees a seat that
 * promoteWaitlist then gives to the earliest waitlisted signup. Most queries look only at records
 * whose userKey is "me".
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.LocalDateTime

/** 当前用户的标识。 */
const val SELF_USER = "me"

class ActivityService(
    activities: List<CampusActivity> = emptyList(),
    clubs: List<Club> = emptyList(),
    signups: List<SignupRecord> = emptyList(),
) {
    /**
     * toMutableList copies the constructor lists, so later changes here do not touch the caller's
     * lists.
     */
    private val activityList = activities.toMutableList()
    private val clubList = clubs.toMutableList()
    private val signupList = signups.toMutableList()

    fun activities(): List<CampusActivity> = activityList.sortedBy { it.startsAt }

    fun clubs(): List<Club> = clubList.sortedByDescending { it.memberCount }

    fun activity(activityId: String): CampusActivity? = activityList.find { it.id == activityId }

    fun clubOf(activity: CampusActivity): Club? =
        if (activity.clubId.isEmpty()) null else clubList.find { it.id == activity.clubId }

    /**
     * All filters are combined with AND. onlyMine counts any non-cancelled "me" signup, while
     * signupFilter needs an exact state match.
     */
    fun filter(
        category: ActivityCategory? = null,
        keyword: String = "",
        onlyMine: Boolean = false,
        signupFilter: SignupState? = null,
    ): List<CampusActivity> {
        // Trimming means a keyword of only spaces turns keyword matching off. Matching ignores
        // case.
        val key = keyword.trim()
        return activityList
            .filter { category == null || it.category == category }
            .filter {
                key.isEmpty() ||
                    it.title.contains(key, true) ||
                    it.location.contains(key, true) ||
                    it.description.contains(key, true) ||
                    it.tags.any { tag -> tag.contains(key, true) }
            }
            .filter { if (!onlyMine) true else signupList.any { record -> record.activityId == it.id && record.state != SignupState.CANCELLED && record.userKey == "me" } }
            .filter { if (signupFilter == null) true else signupList.any { record -> record.activityId == it.id && record.state == signupFilter && record.userKey == "me" } }
            .sortedBy { it.startsAt }
    }

    /**
     * A repeat call returns the user's existing active record, so signedCount is never bumped
     * twice. After the deadline, a CANCELLED record noted as past the deadline is stored instead
     * of throwing.
     */
    fun signUp(activityId: String, now: LocalDateTime = LocalDateTime.now(), userKey: String = "me"): SignupRecord {
        val index = activityList.indexOfFirst { it.id == activityId }
        require(index >= 0) { "活动不存在：$activityId" }
        val activity = activityList[index]
        val existing = signupList.firstOrNull { it.activityId == activityId && it.state != SignupState.CANCELLED && it.userKey == userKey }
        if (existing != null) return existing

        if (activity.deadlinePassed(now)) {
            // Ids come from the ledger size: with 3 records the new id is "signup-4". Cancelled
            // rows stay in the list, so the size never shrinks.
            return SignupRecord(
                id = "signup-${signupList.size + 1}",
                activityId = activityId,
                state = SignupState.CANCELLED,
                signedAt = now,
                note = "报名已截止",
                userKey = userKey,
            ).also { signupList.add(it) }
        }

        val state = if (activity.full) SignupState.WAITLIST else SignupState.SIGNED
        // Only SIGNED takes a seat. A waitlisted signup leaves signedCount unchanged.
        if (state == SignupState.SIGNED) activityList[index] = activity.copy(signedCount = activity.signedCount + 1)
        val record = SignupRecord(
            id = "signup-${signupList.size + 1}",
            activityId = activityId,
            state = state,
            signedAt = now,
            userKey = userKey,
        )
        signupList.add(record)
        return record
    }

    fun cancelSignUp(activityId: String, now: LocalDateTime = LocalDateTime.now(), userKey: String = "me"): Boolean {
        // The row is kept and marked CANCELLED rather than removed, so history and id numbering
        // survive.
        val index = signupList.indexOfFirst { it.activityId == activityId && it.userKey == userKey && (it.state == SignupState.SIGNED || it.state == SignupState.WAITLIST) }
        if (index < 0) return false
        val record = signupList[index]
        signupList[index] = record.copy(state = SignupState.CANCELLED, note = "已取消")

        val activityIndex = activityList.indexOfFirst { it.id == activityId }
        if (activityIndex >= 0) {
            val activity = activityList[activityIndex]
            // record still holds the state from before the cancel, so only a SIGNED cancel frees a
            // seat. coerceAtLeast keeps the count from going below zero.
            if (record.state == SignupState.SIGNED) {
                activityList[activityIndex] = activity.copy(signedCount = (activity.signedCount - 1).coerceAtLeast(0))
            }
        }
        // Promotion runs even after a waitlist cancel. promoteWaitlist returns early while the
        // activity is still full.
        promoteWaitlist(activityId, now)
        return true
    }

    fun checkIn(activityId: String, code: String, now: LocalDateTime = LocalDateTime.now()): SignupRecord? {
        val activity = activity(activityId) ?: return null
        val index = signupList.indexOfFirst { it.activityId == activityId && it.userKey == "me" && (it.state == SignupState.SIGNED || it.state == SignupState.WAITLIST) }
        if (index < 0) return null
        // An empty checkinCode accepts any code. A wrong code returns null without changing
        // anything.
        if (activity.checkinCode.isNotEmpty() && activity.checkinCode != code) return null
        // Checking in after the activity has finished records MISSED with a timestamp and grants
        // no credit.
        if (activity.finished(now)) {
            signupList[index] = signupList[index].copy(state = SignupState.MISSED, checkedInAt = now)
            return signupList[index]
        }
        signupList[index] = signupList[index].copy(
            state = SignupState.CHECKED_IN,
            checkedInAt = now,
            creditGranted = activity.creditPoints,
        )
        return signupList[index]
    }

    fun mySignups(): List<SignupRecord> = signupList.filter { it.userKey == "me" }.sortedByDescending { it.signedAt }

    fun signupsByState(state: SignupState): List<SignupRecord> = mySignups().filter { it.state == state }

    fun signupStateOf(activityId: String, userKey: String = "me"): SignupState? =
        signupList.firstOrNull { it.activityId == activityId && it.state != SignupState.CANCELLED && it.userKey == userKey }?.state

    /**
     * Sums creditGranted over every "me" record, whatever its state.
     */
    fun totalCredit(): Double = signupList.filter { it.userKey == "me" }.sumOf { it.creditGranted }

    fun creditByCategory(): Map<ActivityCategory, Double> {
        val result = linkedMapOf<ActivityCategory, Double>()
        // Records whose activity is no longer found are skipped. The linked map keeps categories
        // in first-seen order.
        signupList.filter { it.creditGranted > 0.0 && it.userKey == "me" }.forEach { record ->
            val activity = activity(record.activityId) ?: return@forEach
            result[activity.category] = (result[activity.category] ?: 0.0) + record.creditGranted
        }
        return result
    }

    fun clubRanking(): List<Club> = clubList.sortedByDescending { it.memberCount }

    fun recruitingClubs(): List<Club> = clubList.filter { it.recruiting }

    /**
     * Skips finished activities and any the user already holds an active signup for. Equal credits
     * fall back to the earlier start, so two 2.0-credit activities at 09:00 and 10:00 come out
     * 09:00 first.
     */
    fun recommended(limit: Int = 5, now: LocalDateTime = LocalDateTime.now()): List<CampusActivity> =
        activityList
            .filter { !it.finished(now) }
            .filter { signupStateOf(it.id) == null }
            .sortedWith(compareByDescending<CampusActivity> { it.creditPoints }.thenBy { it.startsAt })
            .take(limit)

    /**
     * The range is half-open [from, from+days): days=7 from a Monday covers Monday to Sunday, and
     * days=0 yields an empty map. toSortedMap orders the dates ascending.
     */
    fun calendar(from: LocalDate, days: Int): Map<LocalDate, List<CampusActivity>> {
        val end = from.plusDays(days.toLong())
        return activityList
            .filter { !it.startsAt.toLocalDate().isBefore(from) && it.startsAt.toLocalDate().isBefore(end) }
            .groupBy { it.startsAt.toLocalDate() }
            .toSortedMap()
    }

    fun snapshot(): ActivitySnapshot =
        ActivitySnapshot(activities(), clubList, mySignups(), totalCredit())

    // Moves the earliest waitlisted signup into a freed seat, if any.
    private fun promoteWaitlist(activityId: String, now: LocalDateTime) {
        val activityIndex = activityList.indexOfFirst { it.id == activityId }
        if (activityIndex < 0) return
        if (activityList[activityIndex].full) return
        // Waitlisted signups from any user are considered, and the earliest signedAt wins.
        val next = signupList
            .filter { it.activityId == activityId && it.state == SignupState.WAITLIST }
            .sortedBy { it.signedAt }
            .firstOrNull() ?: return
        // The filtered list is a copy, so the record's position in the ledger is looked up again
        // by id.
        val index = signupList.indexOfFirst { it.id == next.id }
        signupList[index] = next.copy(state = SignupState.SIGNED, note = "候补转正")
        // The promoted signup now holds a seat, so the count rises to match.
        activityList[activityIndex] = activityList[activityIndex].copy(signedCount = activityList[activityIndex].signedCount + 1)
    }
}
