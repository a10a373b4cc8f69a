/*
 * Builds transfer packages from a record list and checks packages that have been received. create
 * filters the records by scope and encodes that subset once. It then derives both the SHA-256 and
 * the CRC-32 from that same payload string, so the records, payload and checksums describe the
 * same data. validate keeps hard errors (expiry, checksum mismatch, a newer schema) apart from
 * warnings (an older schema, another target device, no records), and only errors clear ok.
 */
package com.cyrovio.schedule.core.data.sync

/** 负责构建 [TransferPackage]。从一份记录列表里按 scope 选出子集，再计算校验。 */
object TransferPackageFactory {

    fun create(
        records: List<SyncRecord>,
        scope: TransferScope,
        sourceDeviceId: String,
        sourceDeviceName: String,
        schemaVersion: Int,
        now: Long,
        id: String,
        targetDeviceHint: String = "",
        ttlMillis: Long = 24L * 60L * 60L * 1000L, // 默认 24 小时
        note: String = "",
    ): TransferPackage {
        val scoped = filterByScope(records, scope)
        val payload = TransferCodec.encodePayload(scoped)
        return TransferPackage(
            id = id,
            schemaVersion = schemaVersion,
            scope = scope,
            sourceDeviceId = sourceDeviceId,
            sourceDeviceName = sourceDeviceName,
            targetDeviceHint = targetDeviceHint,
            createdAt = now,
            expiresAt = now + ttlMillis.coerceAtLeast(0L),
            records = scoped,
            payload = payload,
            checksum = sha256Hex(payload),
            crc = crc32Hex(payload),
            note = note,
        )
    }

    fun filterByScope(records: List<SyncRecord>, scope: TransferScope): List<SyncRecord> {
        // Full returns the input list itself, without filtering, since its kinds already cover
        // every entity kind.
        if (scope == TransferScope.Full) return records
        return records.filter { it.kind in scope.kinds }
    }

    /** 一次性校验：过期 / 校验和 / schema 版本 / 目标设备 / 空包。 */
    fun validate(
        pkg: TransferPackage,
        now: Long,
        deviceId: String = "",
        currentSchemaVersion: Int = pkg.schemaVersion,
    ): TransferValidation {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        val expired = pkg.isExpired(now)
        if (expired) errors += "传输包已于 ${pkg.expiresAt} 过期（剩余 ${pkg.remainingLabel(now)}）"

        // A blank checksum skips the hash comparison, so a package without a checksum passes this
        // step.
        val checksumOk = pkg.checksum.isBlank() || pkg.checksum == sha256Hex(pkg.payload)
        if (!checksumOk) errors += "校验和不匹配，传输包可能已损坏"

        // For example, a v3 package checked against current v2 is an error, while v1 against v2
        // only adds a migration warning. The default currentSchemaVersion equals the package's own
        // version, so no schema message appears unless a version is passed.
        val schemaOk = pkg.schemaVersion <= currentSchemaVersion
        if (!schemaOk) {
            errors += "传输包的 schema 版本 v${pkg.schemaVersion} 高于当前 v$currentSchemaVersion，请先升级应用"
        } else if (pkg.schemaVersion < currentSchemaVersion) {
            warnings += "传输包来自较旧的 schema（v${pkg.schemaVersion}），导入时会自动迁移到 v$currentSchemaVersion"
        }

        // With the default empty deviceId, any package that has a non-blank target hint fails this
        // match and gets a warning, not an error.
        val targetOk = pkg.matchesTarget(deviceId)
        if (!targetOk) {
            warnings += "该传输包指定给另一台设备（${pkg.targetDeviceHint}），导入后可能不完整"
        }

        if (pkg.records.isEmpty()) warnings += "传输包内没有任何记录"

        return TransferValidation(
            ok = errors.isEmpty(),
            expired = expired,
            checksumOk = checksumOk,
            schemaCompatible = schemaOk,
            targetMatched = targetOk,
            errors = errors,
            warnings = warnings,
        )
    }
}
