package com.cyrovio.schedule.core.network

import android.content.Context
import org.json.JSONObject

class AppApi(context: Context) {

    /**
     * Only success and message are required; the other fields stay null unless given.
     */
    data class LoginResult(
        val success: Boolean,
        val message: String,
        val deviceToken: String? = null,
        val realName: String? = null,
        val code: String? = null,
        val boundStudentId: String? = null
    )

    data class HeartbeatResult(
        val success: Boolean,
        val blocked: Boolean,
        val message: String,
        val serverBase: String
    )

    data class FeedbackResult(
        val success: Boolean,
        val message: String,
        val id: String? = null
    )

    data class ProxySignItem(
        val studentId: String,
        val name: String = "",
        val success: Boolean = false,
        val message: String = ""
    )

    /**
     * The counts default to 0 and are never derived from results, so they can disagree with its
     * size.
     */
    data class ProxySignOutcome(
        val success: Boolean,
        val message: String,
        val results: List<ProxySignItem>,
        val total: Int = 0,
        val successCount: Int = 0,
        val failCount: Int = 0
    )

    data class DormSignResult(
        val meta: DormSignMeta?,
        val profile: JSONObject?
    )

    data class DormSignSignNowResult(
        val success: Boolean,
        val message: String,
        val result: JSONObject?,
        val meta: DormSignMeta?,
        val profile: JSONObject?
    ) {
        /**
         * False when result is null or has no "success" key, so the outer success flag and this
         * one can differ.
         */
        val signSuccess: Boolean get() = result?.optBoolean("success", false) ?: false
        // Falls back to the outer message when the result carries no message of its own.
        val signMessage: String get() = result?.optString("message")?.ifEmpty { null } ?: message
    }

}
