package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupEntryKind
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.BackupVault
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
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
