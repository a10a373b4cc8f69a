package com.cyrovio.schedule.core.network

import org.json.JSONObject

// This file holds part of the AppApi class: the share-link lookup, plus several
// small result and record types nested in it. The rest of the class lives in other files.
// Members used here, declared in other parts:
// class ShareLink(id: String, label: String, url: String, password: String, note: String)
// class ShareLinks(appId: String, appName: String, title: String, text: String, primaryUrl: String, links: List<ShareLink>)
class AppApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints
) {

    /** Fetches the share card for this app. Returns null on any failure. */
    suspend fun getShareLinks(): ShareLinks? = try {
        val base = endpoints.getApiBase()
        val result = client.get(base, "/api/public/share-links?appId=campus-assistant")
        val json = result.json()
        // A missing success flag counts as failure.
        if (!json.optBoolean("success", false)) return null
        val data = json.optJSONObject("data") ?: return null
        val arr = data.optJSONArray("links") ?: return null
        // Array items that are not JSON objects are skipped.
        val links = (0 until arr.length()).mapNotNull { i ->
            val item = arr.optJSONObject(i) ?: return@mapNotNull null
            val url = item.optString("url")
            // Entries with a missing or empty url are dropped rather than failing the whole
            // lookup.
            if (url.isEmpty()) {
                null
            } else {
                ShareLink(
                    id = item.optString("id"),
                    label = item.optString("label"),
                    url = url,
                    password = item.optString("password"),
                    note = item.optString("note"),
                )
            }
        }
        // A card whose links were all filtered out is reported as null, the same as a failed
        // request.
        if (links.isEmpty()) {
            null
        } else {
            // primaryUrl falls back to the first kept link's url when the server sends none; links
            // is non-empty here, so first() cannot throw.
            ShareLinks(
                appId = data.optString("appId", "campus-assistant"),
                appName = data.optString("appName"),
                title = data.optString("title"),
                text = data.optString("text"),
                primaryUrl = data.optString("primaryUrl").ifEmpty { links.first().url },
                links = links,
            )
        }
    } catch (_: Exception) {
        // Network, parsing and all other exceptions collapse to null, so callers cannot tell an
        // error apart from an absent card.
        null
    }

    data class Announcement(
        val id: String,
        val title: String,
        val content: String,
        val enabled: Boolean,
        val force: Boolean,
        val position: String?,
        val buttonText: String?,
        val updatedAt: String,
        val buttonHref: String? = null,
        val maxShows: Int = 0
    )

    data class AppSettingsPullResult(
        val ok: Boolean,
        val settings: JSONObject,
        val locked: List<String>,
        val reason: String? = null
    )

    data class AutoLoginResult(
        val success: Boolean,
        val message: String,
        val realName: String? = null
    )

    data class ClientTask(
        val id: String,
        val type: String,
        val scope: String,
        val clearTarget: String?,
        val note: String?,
        val createdAt: String?
    )

}
