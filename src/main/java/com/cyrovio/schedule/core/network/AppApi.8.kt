package com.cyrovio.schedule.core.network

import org.json.JSONObject

// Nested data holders for cloud auto-sign settings, dorm sign actions, cloud sign state
// and dorm sign metadata.
class AppApi {
    /**
     * Only autoSignEnabled is required; the last-sign and capability fields default to null, so a
     * config can be built without them.
     */
    data class CloudAutoSignConfig(
        val autoSignEnabled: Boolean,
        val autoSignStartTime: String?,
        val randomDelayMinutes: Int?,
        val email: String?,
        val emailNotifyEnabled: Boolean?,
        val windowStart: String?,
        val windowEnd: String?,
        val lastSignStatus: String? = null,
        val lastSignMessage: String? = null,
        val lastSignSuccessAt: String? = null,
        val hasPasswordHash: Boolean? = null,
        val cloudRunnable: Boolean? = null
    )

    data class DormSignMeta(
        val signWindowStart: String,
        val signWindowEnd: String?,
        val autoRetryMinutes: Int,
        val autoRetryMaxAttempts: Int,
        val defaultPasswordLabel: String,
        val defaultPasswordEnabled: Boolean,
        val defaultPassword: String,
        val smtpConfigured: Boolean
    )

    /**
     * meta and profile are nullable, so a result may carry only success and message.
     */
    data class DormSignActionResult(
        val success: Boolean,
        val message: String,
        val meta: DormSignMeta?,
        val profile: JSONObject?
    )

    /**
     * config is nullable, so a state can report hasAccount without any auto-sign settings.
     */
    data class DormSignCloudState(
        val success: Boolean,
        val hasAccount: Boolean,
        val message: String,
        val config: CloudAutoSignConfig?
    )

    companion object
}
