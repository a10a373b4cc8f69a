/*
 * Keeps donation records and a thanked flag in AppPreferences, storing the records as one JSON
 * array string under a single key. Each change reads the whole list through records(), builds a
 * new list and writes it back through persist().
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.OffsetDateTime
import java.util.concurrent.ThreadLocalRandom
import org.json.JSONArray
import org.json.JSONObject

class DonateStore(private val prefs: AppPreferences) {
    data class DonateRecord(
        val id: String,
        val channel: String,
        val amount: Double,
        val orderNo: String,
        val message: String,
        val createdAt: String,
    )

    fun records(): List<DonateRecord> {
        /**
         * A missing key yields an empty list, and so does any parse error through the catch below.
         */
        val raw = prefs.getString(KEY_DONATE_RECORDS) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, and missing fields fall back
                    // to empty strings and an amount of 0.0.
                    val it = arr.optJSONObject(i) ?: continue
                    add(
                        DonateRecord(
                            id = it.optString("id"),
                            channel = it.optString("channel"),
                            amount = it.optDouble("amount", 0.0),
                            orderNo = it.optString("orderNo"),
                            message = it.optString("message"),
                            createdAt = it.optString("createdAt"),
                        ),
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun addRecord(channel: String, amount: Double, orderNo: String, message: String): DonateRecord {
        // The id joins the current epoch millis in base 36 with five random characters, so two
        // records added in the same millisecond differ unless their suffixes collide.
        val rec = DonateRecord(
            id = "donate-" + System.currentTimeMillis().toString(36) + "-" + randomSuffix(5),
            channel = channel,
            amount = amount,
            orderNo = orderNo,
            message = message,
            createdAt = OffsetDateTime.now().toString(),
        )
        // Newest first, keeping at most 50 records
        val next = (listOf(rec) + records()).take(50)
        persist(next)
        return rec
    }

    /**
     * Drops every record with this id; an unknown id writes the list back unchanged.
     */
    fun removeRecord(id: String) {
        persist(records().filterNot { it.id == id })
    }

    /**
     * Stored as "1" or "0"; if it was never set, the lookup does not match "1" and this reads
     * false.
     */
    var thanked: Boolean
        get() = prefs.getString(KEY_DONATE_THANKED) == "1"
        set(value) = prefs.putString(KEY_DONATE_THANKED, if (value) "1" else "0")

    /**
     * Replaces the whole stored array, so the list passed in becomes the complete record set.
     */
    private fun persist(list: List<DonateRecord>) {
        val arr = JSONArray()
        list.forEach { l ->
            arr.put(
                JSONObject()
                    .put("id", l.id)
                    .put("channel", l.channel)
                    .put("amount", l.amount)
                    .put("orderNo", l.orderNo)
                    .put("message", l.message)
                    .put("createdAt", l.createdAt),
            )
        }
        prefs.putString(KEY_DONATE_RECORDS, arr.toString())
    }

    /**
     * Each character is drawn on its own from 36 lowercase letters and digits.
     */
    private fun randomSuffix(len: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return (1..len).map { chars[ThreadLocalRandom.current().nextInt(chars.length)] }.joinToString("")
    }

    companion object {
        const val KEY_DONATE_RECORDS = "donate_records"
        const val KEY_DONATE_THANKED = "donate_thanked"
    }
}
