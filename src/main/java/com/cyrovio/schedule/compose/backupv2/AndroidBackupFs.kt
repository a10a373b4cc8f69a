/*
 * Implements BackupFs over one flat directory: fileOf maps each name to a direct child file after
 * rejecting empty or dot names, slashes, backslashes, colons and NUL. The constructor creates the
 * directory when it is missing and throws IllegalStateException if it still isn't a directory.
 * write puts the bytes into a sibling .tmp file and then moves that file over the target, trying
 * an atomic move first.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupFs
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Android 沙箱内的真实文件系统实现
 *
 * 直接接 [java.io.File]。
 */
class AndroidBackupFs(private val directory: File) : BackupFs {

    init {
        if (!directory.exists()) {
            check(directory.mkdirs()) { "无法创建备份目录：${directory.absolutePath}" }
        }
        check(directory.isDirectory) { "备份路径不是目录：${directory.absolutePath}" }
    }

    /**
     * listFiles returns null on an I/O error, which yields an empty list; subdirectories are
     * skipped and the names are sorted.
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
        // 先写到 .tmp 再 ATOMIC_MOVE 覆盖：中断不会留下半截文件
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeBytes(bytes)
        try {
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Exception) {
            // ATOMIC_MOVE 失败时降级到 REPLACE_EXISTING：可能不是原子操作，但比全部失败强
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    override fun delete(name: String): Boolean = fileOf(name).delete()

    /**
     * Only regular files count, so a subdirectory with this name reports false.
     */
    override fun exists(name: String): Boolean = fileOf(name).isFile

    override fun rename(from: String, to: String) {
        val src = fileOf(from)
        val dst = fileOf(to)
        try {
            // If the atomic move throws, it falls back to replacing the target, in the same way as
            // write.
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Exception) {
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun fileOf(name: String): File {
        // 防路径穿越：禁止 .. / 绝对路径 / 子目录
        require(name.isNotEmpty() && name != "." && name != "..") { "备份文件名非法：$name" }
        require('/' !in name && '\\' !in name && ':' !in name && '\u0000' !in name) {
            "备份文件名非法：$name"
        }
        return File(directory, name)
    }
}
