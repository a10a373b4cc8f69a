/*
 * Registry of the stand-in servers (see stubs/README.md): start() runs each on 127.0.0.1, port 0,
 * and points the app's settings at it. The WebDAV server is the real rclone (WebDavServer), with the user
 * and password of the system properties standin.webdav.user / standin.webdav.password (student / dav-pass).
 */
package com.cyrovio.schedule.stubs

import android.content.Context
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.LifeServiceApi
import com.cyrovio.schedule.core.data.ScheduleBackup
import com.cyrovio.schedule.core.network.ServerEndpoints
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONObject

object StandIns {
    var jw: JwServer? = null
        private set
    var backend: AppBackendServer? = null
        private set
    var xxt: XxtBackendServer? = null
        private set
    var pay: PayPlatformServer? = null
        private set
    var washing: WashingServer? = null
        private set
    var webdav: WebDavServer? = null
        private set

    fun start(context: Context) {
        val prefs = AppPreferences(context)
        val jwServer = jw ?: JwServer.fromSeedFile().start().also { jw = it }
        // The academic system, its CAS and its WebVPN portal are one stand-in.
        listOf(JwApi.KEY_BASE_URL, JwApi.KEY_CAS_BASE_URL, JwApi.KEY_VPN_BASE_URL).forEach { prefs.putString(it, jwServer.baseUrl) }
        val backendServer = backend ?: AppBackendServer.fromSeedFile().start().also { backend = it }
        // ServerEndpoints reads the app backend's address from this setting (xxtBase kept as set).
        val saved = runCatching { JSONObject(prefs.getString(ServerEndpoints.KEY) ?: "") }.getOrDefault(JSONObject())
        val xxtServer = xxt ?: XxtBackendServer.fromSeedFile().start().also { xxt = it }
        prefs.putString(ServerEndpoints.KEY, saved.put("apiBase", backendServer.baseUrl).put("xxtBase", xxtServer.baseUrl).toString())
        CameraStandIn.install(context, xxtServer)
        val payServer = pay ?: PayPlatformServer.fromSeedFile().start().also { pay = it }
        prefs.putString(LifeServiceApi.KEY_PAY_BASE_URL, payServer.baseUrl)
        val washingServer = washing ?: WashingServer.fromSeedFile().start().also { washing = it }
        prefs.putString(LifeServiceApi.KEY_WASHING_BASE_URL, washingServer.baseUrl)
        CampusSeed.install()
        // The WebDAV server (rclone) with the user and password the run sets; the backup page's address
        // points at it, the user and password are typed on the page (printed for the start command).
        val dav = webdav ?: WebDavServer(
            System.getProperty("standin.webdav.user") ?: "student",
            System.getProperty("standin.webdav.password") ?: "dav-pass",
        ).start().also { webdav = it }
        prefs.putString(ScheduleBackup.KEY_ADDRESS, dav.baseUrl)
        println("WebDAV server: ${dav.baseUrl} user ${dav.user} password ${dav.password}")
    }

    fun stop() {
        jw?.stop(); jw = null
        backend?.stop(); backend = null
        xxt?.stop(); xxt = null
        CameraStandIn.uninstall()
        pay?.stop(); pay = null
        washing?.stop(); washing = null
        webdav?.stop(); webdav = null
    }
}
