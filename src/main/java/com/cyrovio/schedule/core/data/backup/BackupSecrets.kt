/*
 * Filters a preference map before backup. ruleHit lowercases a key and tests it against the
 * substring rules, and a key that matches any rule is dropped. A key with no rule match that
 * appears in CREDENTIAL_KEYS is kept, but its value becomes MASK. redactForBackup runs redact
 * first and then moves EXCLUDED_KEYS out of kept and into redactedKeys. hitOf, auditDetails and
 * audit report the same rule and credential decisions for a list of keys, without changing any
 * values.
 */
package com.cyrovio.schedule.core.data.backup

/**
 * DataStore 备份数据的**脱敏边界**（pure function）。
 *   [redact]：丢弃命中 [RULES] 的键；[CREDENTIAL_KEYS] 中的键保留，但值改写为 [MASK]。
 *   [redactForBackup]：在 [redact] 之上**再排除** [EXCLUDED_KEYS]，被排除的键并入 redactedKeys。
 */
object BackupSecrets {
    const val MASK: String = "***"

    data class Rule(
        val id: String,
        val label: String,
        val matches: (String) -> Boolean,
    )

    /**
     * Matches "sid" only as a whole segment bounded by the start or end of the key, or by _ . or
     * -. For example, "user_sid" matches but "side_panel" does not.
     */
    private val SID_ONLY: Regex = Regex("(^|[_.-])sid($|[_.-])")
    /**
     * Rules are tried in order and the first match wins, so "webdav_token" gets the webdav label,
     * not server_token. Every test is a plain substring check on the lowercased key.
     */
    private val RULES: List<Rule> = listOf(
        Rule("webdav", "WebDAV 凭据") { it.contains("webdav") },
        Rule("captcha", "验证码答案") {
            it.contains("captcha") ||
                it.contains("verify_code") ||
                it.contains("verification") ||
                it.contains("vcode") ||
                it.contains("smscode") ||
                it.contains("sms_code") ||
                it.contains("_otp") ||
                it.contains("otp_")
        },
        Rule("password", "密码 / 密钥") {
            it.contains("password") ||
                it.contains("passwd") ||
                it.contains("passcode") ||
                it.contains("pwd") ||
                it.contains("secret")
        },
        Rule("cookie", "Cookie / 会话") {
            it.contains("cookie") ||
                it.contains("session") ||
                it.contains("jsessionid") ||
                SID_ONLY.containsMatchIn(it)
        },
        Rule("device_token", "设备令牌") {
            it.contains("device_token") ||
                it.contains("device_secret") ||
                it.contains("push_token") ||
                it.contains("registration_id") ||
                it.contains("fcm") ||
                it.contains("apns")
        },
        Rule("server_token", "服务器令牌") {
            // These substrings are broad, so any key containing "auth", such as "author_name", is
            // dropped.
            it.contains("token") ||
                it.contains("auth") ||
                it.contains("bearer") ||
                it.contains("jwt") ||
                it.contains("credential") ||
                it.contains("access_key")
        },
    )

    /** 完整键命中的凭据键：[redact] 时保留键名，值遮盖为 [MASK]。 */
    private val CREDENTIAL_KEYS: Set<String> = setOf(
        "campus_user",
        "campus_proxy_signers",
        "campus_webdav_username",
        "campus_webdav_password",
        "xxt_autosign_lock_pwd",
        "server_device_token",
        "dorm_sign_session_token",
        "xxt_accounts",
        "xxt_session_tokens",
    )

    /** 从 [redactForBackup] 结果中**排除**的键。 */
    private val EXCLUDED_KEYS: Set<String> = setOf(
        "campus_user",
        "campus_proxy_signers",
        "campus_webdav_username",
        "campus_webdav_password",
        "xxt_autosign_lock_pwd",
        "campus_server_endpoints",
    )

    /**
     * The key is lowercased before the lookup, so "Campus_User" counts as a credential key.
     * Entries in both sets must therefore be written in lowercase.
     */
    fun isCredentialKey(key: String): Boolean = key.lowercase() in CREDENTIAL_KEYS

    fun isExcludedKey(key: String): Boolean = key.lowercase() in EXCLUDED_KEYS

    /** 统一命中器：规则优先于完整键名；[key] 保留原始大小写。 */
    data class Hit(
        val key: String,
        val ruleId: String,
        val label: String,
    )

    private fun ruleHit(key: String): Hit? {
        val low = key.lowercase()
        return RULES.firstOrNull { rule -> rule.matches(low) }
            ?.let { rule -> Hit(key = key, ruleId = rule.id, label = rule.label) }
    }

    /** Human-readable reason; null means the key is not sensitive. */
    fun reasonFor(key: String): String? = hitOf(key)?.label

    /**
     * Rules are checked before the credential set. Most credential keys also match a rule, for
     * example "xxt_session_tokens" gets the cookie rule. Only "campus_user",
     * "campus_proxy_signers" and "xxt_accounts" fall through to the "credential" hit.
     */
    fun hitOf(key: String): Hit? =
        ruleHit(key) ?: if (isCredentialKey(key)) {
            Hit(key = key, ruleId = "credential", label = "含凭据的键（口令在值里）")
        } else {
            null
        }

    /** Ordered, key-deduped hits. */
    fun auditDetails(keys: Iterable<String>): List<Hit> =
        keys.mapNotNull { key -> hitOf(key) }.distinctBy { hit -> hit.key }

    /**
     * Gives the key names from auditDetails, with duplicates removed and first-seen order kept.
     */
    fun audit(keys: Iterable<String>): List<String> = auditDetails(keys).map { hit -> hit.key }

    /** 脱敏结果：[kept] 为保留的键值（凭据键的值已遮盖）、[redactedKeys] 被丢弃。 */
    data class Redaction<V>(
        val kept: Map<String, V>,
        val redactedKeys: List<String>,
        /** 保留在 [kept] 中但值被遮盖为 [MASK] 的键。 */
        val maskedKeys: List<String> = emptyList(),
    ) {
        /**
         * Counts both the dropped keys and the masked keys.
         */
        val count: Int get() = redactedKeys.size + maskedKeys.size   // 总审查条数
    }

    /**
     * Drops keys matching [RULES] and masks the values of [CREDENTIAL_KEYS];
     * other values are kept as-is and never interpreted or converted here.
     */
    fun <V> redact(preferences: Map<String, V>): Redaction<V> {
        // A linked map keeps the input's iteration order in kept.
        val kept = linkedMapOf<String, V>()
        val redacted = mutableListOf<String>()
        val masked = mutableListOf<String>()
        preferences.forEach { (key, value) ->
            val hit = ruleHit(key)
            // A rule match means the key is dropped, even if it is a credential key. For example,
            // "campus_webdav_password" is dropped here and never masked.
            if (hit != null) {
                redacted += key
            } else if (isCredentialKey(key)) {
                // 键名保留，值替换为遮盖串
                @Suppress("UNCHECKED_CAST")
                kept[key] = MASK as V
                masked += key
            } else {
                kept[key] = value
            }
        }
        return Redaction(kept = kept, redactedKeys = redacted, maskedKeys = masked)
    }

    /**
     * 主「本地备份」生产集 = [redact] **再**排除 [EXCLUDED_KEYS]；
     * 被排除项计入 [Redaction.redactedKeys]，并从 [Redaction.maskedKeys] 中移除。
     */
    fun <V> redactForBackup(preferences: Map<String, V>): Redaction<V> {
        // Redacting first means rule-matched keys are already gone. What is left to exclude here
        // are masked credential keys and keys that match no rule, such as
        // "campus_server_endpoints".
        val base = redact(preferences)
        val kept = linkedMapOf<String, V>()
        val excluded = mutableListOf<String>()
        base.kept.forEach { (key, value) ->
            if (isExcludedKey(key)) excluded += key else kept[key] = value
        }
        return Redaction(
            kept = kept,
            redactedKeys = base.redactedKeys + excluded,
            maskedKeys = base.maskedKeys.filter { key -> !isExcludedKey(key) },
        )
    }
}
