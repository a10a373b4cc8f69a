package com.cyrovio.schedule.core.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 敏感值（账号、密码）存放处：写在 [AppPreferences] 的 `secure:` 前缀键下（备份一律拒绝该前缀），
 * 值用 Android Keystore 中的 AES-GCM 密钥加密为 `v1:` + Base64(iv + 密文)。
 * 取不到 Keystore 的环境（无硬件密钥库）里以 `plain:` 原文保存。
 */
class SecureStore(private val prefs: AppPreferences) {

    fun get(key: String): String? {
        val raw = prefs.getString(PREFIX + key) ?: return null
        return when {
            raw.startsWith(ENCRYPTED) -> runCatching { decrypt(raw.removePrefix(ENCRYPTED)) }.getOrNull()
            raw.startsWith(PLAIN) -> raw.removePrefix(PLAIN)
            else -> null
        }
    }

    /** 写入；空串等同删除。 */
    fun put(key: String, value: String) {
        if (value.isEmpty()) {
            prefs.remove(PREFIX + key)
            return
        }
        val stored = runCatching { ENCRYPTED + encrypt(value) }.getOrElse { PLAIN + value }
        prefs.putString(PREFIX + key, stored)
    }

    fun remove(key: String) = prefs.remove(PREFIX + key)

    private fun secretKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return gen.generateKey()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val out = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(out)
    }

    private fun decrypt(encoded: String): String {
        val bytes = Base64.getDecoder().decode(encoded)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private companion object {
        const val PREFIX = "secure:"
        const val ENCRYPTED = "v1:"
        const val PLAIN = "plain:"
        const val KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "campus_secure_store"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
    }
}
