/*
 * Stores each backup entry as a plain file directly inside one directory, using only java.io and
 * java.nio. The constructor creates or checks the directory once, and every per-name operation
 * goes through fileOf, which rejects separators and dot names so entries stay flat inside it.
 * rename tries an atomic replace first and falls back to an ordinary replacing move.
 */
package com.cyrovio.schedule.core.data.backup

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * [BackupFs] 的**纯 JVM** 实现：把整个备份收纳到一个目录下。
 *
 * 它只用 `java.io` + `java.nio`，**不触碰任何 Android API**，故可在纯 JVM 单测里直接建一个临时目录跑
 * 完整写/读/删/重命名往返。
 *
 * @param directory 备份所处目录；不存在则自动创建，且必须是目录。
 */
class DirectoryBackupFs(private val directory: File) : BackupFs {

    init {
        // A failed mkdirs only throws when the path still does not exist, so a directory that
        // already exists is accepted as is.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("无法创建备份目录：${directory.absolutePath}")
        }
        // This catches a path that exists but is a regular file.
        if (!directory.isDirectory) {
            throw IllegalStateException("备份路径不是目录：${directory.absolutePath}")
        }
    }

    /**
     * listFiles yields null when the directory cannot be read, which becomes an empty list.
     * Subdirectories are skipped, and names are sorted so the order is stable.
     */
    override fun list(): List<String> =
        directory.listFiles()
            ?.filter { it.isFile }
            ?.map { it.name }
            ?.sorted()
            ?: emptyList()

    override fun read(name: String): ByteArray = fileOf(name).readBytes()

    override fun write(name: String, bytes: ByteArray) {
        val target = fileOf(name)
        target.parentFile?.mkdirs()
        target.writeBytes(bytes)
    }

    override fun delete(name: String): Boolean = fileOf(name).delete()

    /**
     * isFile makes a subdirectory with this name count as absent.
     */
    override fun exists(name: String): Boolean = fileOf(name).isFile

    override fun rename(from: String, to: String) {
        val src = fileOf(from).toPath()
        val dst = fileOf(to).toPath()
        // 优先尝试 ATOMIC_MOVE（同一文件系统下原子替换）；若失败，降级为普通
        // REPLACE_EXISTING（仍能完成替换，只是非原子）。
        try {
            Files.move(
                src,
                dst,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: Exception) {
            // Any failure of the atomic attempt lands here, including a missing source, and this
            // second move then throws its own exception.
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * 解析 [name] 到 [directory] 下的文件，并做最小防护：拒绝空名、`.`、`..` 与含 `/` `\` `:` `\0`
     * 的名字，防止逃逸出备份目录。
     */
    private fun fileOf(name: String): File {
        require(
            name.isNotEmpty() &&
                name != "." &&
                name != ".." &&
                !name.contains('/') &&
                !name.contains('\\') &&
                !name.contains(':') &&
                !name.contains('\u0000'),
        ) {
            "备份文件名非法：$name"
        }
        return File(directory, name)
    }
}
