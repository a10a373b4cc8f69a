package com.cyrovio.schedule.core.data

import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupEntryKind
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.BackupVault
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.stubs.WebDavServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun webDavBackupUploadListRestoreAndDelete() = runBlocking {
        val server = WebDavServer("student", "dav-pass-7").start()
        try {
            val prefs = AppPreferences(context)
            val api = ApiClient(DeviceInfo(context, prefs))
            val backup = ScheduleBackup(prefs)
            prefs.putString("campus_courses", """[{"name":"高等数学"},{"name":"大学物理"}]""")
            prefs.putInt("campus_total_weeks", 18)
            prefs.putString("campus_token", "secret-token")

            backup.saveConnection(server.baseUrl, "student", "wrong", "")
            try { backup.createClient(api).test(); fail("wrong password accepted") } catch (e: ApiException) {
                assertTrue(e.message!!.contains("认证失败"))
            }
            backup.saveConnection(server.baseUrl, "student", "dav-pass-7", "")
            val client = backup.createClient(api)
            assertTrue(client.ensureDirectory())
            client.put(backup.fileName(), backup.exportJson())
            assertEquals(listOf(backup.fileName()), client.list().map { it.name })
            assertFalse(server.root.resolve("ahut-schedule/${backup.fileName()}").readText().contains("secret-token"))

            prefs.putString("campus_courses", """[{"name":"体育"}]""")
            prefs.putInt("campus_total_weeks", 20)
            val json = client.get(backup.fileName())
            assertTrue(backup.previewJson(json).categories.any { it.label == "课程" && it.count == 1 })
            backup.restoreJson(json)
            assertTrue(prefs.getString("campus_courses")!!.contains("高等数学"))
            assertEquals(18, prefs.getInt("campus_total_weeks", 0))

            client.delete(backup.fileName())
            assertTrue(client.list().isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun localVaultSnapshotListInspectRestore() {
        val fs = DirectoryBackupFs(Files.createTempDirectory("vault").toFile())
        val snapshot = BackupSnapshot(
            preferences = mapOf("campus_courses" to """[{"name":"线性代数"}]""", "campus_token" to "secret-token"),
            files = mapOf("avatar.png" to byteArrayOf(1, 2, 3)),
        )
        val exported = BackupEngine.export(snapshot, fs, BackupMeta("ahut", "1.0", "test"))
        assertTrue(exported.message, exported is BackupResult.Exported)
        val name = BackupVault(fs).list().single().name
        val inspected = BackupEngine.inspect(fs, name) as BackupResult.Inspected
        assertTrue(inspected.verified)
        assertEquals(2, inspected.entryCount)

        val written = HashMap<String, ByteArray>()
        val target = object : BackupRestoreTarget {
            override fun read(path: String) = written[path]
            override fun write(path: String, kind: BackupEntryKind, bytes: ByteArray) { written[path] = bytes }
            override fun exists(path: String) = path in written
        }
        val restored = BackupEngine.restore(fs, name, target, BackupRestorePolicy.OVERWRITE) as BackupResult.Restored
        assertEquals(2, restored.restored)
        val prefsJson = String(written[BackupEngine.PREFERENCES_PATH]!!)
        assertTrue(prefsJson.contains("线性代数"))
        assertFalse(prefsJson.contains("secret-token"))
        assertEquals(listOf<Byte>(1, 2, 3), written["avatar.png"]!!.toList())
    }
}
