package com.cyrovio.schedule.core.network

// Nested data holder types used for proxy sign-in, share links, sign-in lock state and version checks.
class AppApi {

    /**
     * Only studentId must be given; name, email and emailCode default to empty strings when left
     * out.
     */
    data class ProxySignTarget(
        val studentId: String,
        val name: String = "",
        val email: String = "",
        val emailCode: String = ""
    )

    data class ShareLink(
        val id: String,
        val label: String,
        val url: String,
        val password: String,
        val note: String
    )

    data class ShareLinks(
        val appId: String,
        val appName: String,
        val title: String,
        val text: String,
        val primaryUrl: String,
        val links: List<ShareLink>
    )

    data class SigninLockInfo(
        val version: Int,
        val enabled: Boolean,
        val graceMode: Boolean,
        val graceDays: Int
    )

    /**
     * Has no defaults, so every field must be supplied when building one.
     */
    data class VersionInfo(
        val success: Boolean,
        val versionCode: Int,
        val versionName: String,
        val forceUpdate: Boolean,
        val title: String,
        val message: String,
        val updateUrl: String
    )
}
