package com.cyrovio.schedule.core.data.backup

/**
 * 备份存储的字节级文件抽象：以相对名字读写、列出、删除文件。
 */
interface BackupFs {
    /** 列出所有文件名。 */
    fun list(): List<String>

    /** 读取 [name] 的文件字节。 */
    fun read(name: String): ByteArray

    /** 写入 [name]（字节级覆盖写）。 */
    fun write(name: String, bytes: ByteArray)

    /** 删除 [name]；返回 true 表示已删除。 */
    fun delete(name: String): Boolean

    /** [name] 是否存在。 */
    fun exists(name: String): Boolean

    /** 重命名 [from] → [to]：默认实现为读出、写入新名字、再删除旧名字（非原子）。 */
    fun rename(from: String, to: String) {
        // Writing before deleting keeps the source if the write throws. If the delete fails, both
        // names exist, and its result is ignored.
        val b = read(from)
        write(to, b)
        delete(from)
    }
}
