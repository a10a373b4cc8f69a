/*
 * Converts SchoolProfile objects to and from JSON text. Two envelope types exist: a single profile
 * under "profile", and a pack holding a "profiles" array; both also carry schema and type.
 * Encoding flattens the profile, its login flags and its two time-slot schemes into nested maps
 * and hands them to ImportJson.write. Decoding runs parseRoot, then dispatches on type, then calls
 * mapToProfile, which calls mapToScheme and mapToLogin. Format problems, including unreadable
 * JSON, are thrown as SchoolProfileFormatException, and tryDecode wraps decode in a Result.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.data.importing.ImportJson
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 学校档案文件的编解码（纯 [SchoolProfile] ↔ JSON）。类型 [TYPE_PROFILE]。
 * 复用课表导入用的 [ImportJson] 序列化器。
 *
 * @see SchoolProfile
 */
object SchoolProfileJson {

    /** 当前档案封装格式版本。 */
    const val SCHEMA_VERSION = 1

    /** 档案包类型标识（含 profiles 数组）。 */
    const val TYPE_PACK = "school-profile-pack"

    /** 单条学校档案文件类型标识。 */
    const val TYPE_PROFILE = "school-profile"

    /** @param profile 要编码的学校档案 @return 可写入或分享的 JSON 文本 */
    fun encode(profile: SchoolProfile): String = ImportJson.write(
        mapOf(
            "schema" to SCHEMA_VERSION,
            "type" to TYPE_PROFILE,
            "profile" to profileToMap(profile),
        ),
    )

    /** @param profiles 要编码的学校档案列表 @return 可写入或分享的档案包 JSON */
    fun encodePack(profiles: List<SchoolProfile>): String = ImportJson.write(
        mapOf(
            "schema" to SCHEMA_VERSION,
            "type" to TYPE_PACK,
            "profiles" to profiles.map { profileToMap(it) },
        ),
    )

    /**
     * @param text 用户提供的学校档案 JSON（裸档案或档案包首条）
     * @return 解析后的 [SchoolProfile]
     * @throws SchoolProfileFormatException 档案缺失或类型不匹配时
     */
    fun decode(text: String): SchoolProfile {
        // Any parser failure arrives here already converted to SchoolProfileFormatException.
        val root = parseRoot(text)
        val type = root.schoolStr("type")
        // A missing type is tolerated and the root is read as a bare profile; only a non-null,
        // unknown type is rejected.
        if (type != null && type != TYPE_PROFILE && type != TYPE_PACK) {
            throw SchoolProfileFormatException("不是学校作息档案文件（type=$type）")
        }
        val node = when {
            type == TYPE_PACK -> {
                // Only the first pack entry is read, so a pack whose second entry is broken still
                // decodes here but fails in decodePack.
                val first = root.schoolArr("profiles").firstOrNull() as? Map<*, *>
                    ?: throw SchoolProfileFormatException("档案包是空的")
                first.schoolMap()
                    ?: throw SchoolProfileFormatException("档案包里有一项格式不对")
            }
            // In a single-profile envelope the body sits under "profile", not at the root.
            type == TYPE_PROFILE -> root.schoolMap("profile")
                ?: throw SchoolProfileFormatException("档案文件里没有 profile 段")
            else -> root
        }
        // For a typeless file, node is the root itself, so id, name, summer and winter must be
        // top-level keys.
        return mapToProfile(node)
    }

    /**
     * 解析档案列表：兼容单档案文件与档案包。**任一条非法即整体失败**。
     *
     * @param text 单档案或档案包 JSON
     * @return 解析出的一条或多条档案
     * @throws SchoolProfileFormatException 任一条不合法时
     */
    fun decodePack(text: String): List<SchoolProfile> {
        val root = parseRoot(text)
        // Unlike decode, a missing type is not accepted here: it falls to the else branch and the
        // message reports it as missing.
        return when (val type = root.schoolStr("type")) {
            TYPE_PROFILE -> listOf(root.schoolMap("profile")?.let(::mapToProfile)
                ?: throw SchoolProfileFormatException("档案文件里没有 profile 段"))
            TYPE_PACK -> {
                val nodes = root.schoolArr("profiles")
                if (nodes.isEmpty()) throw SchoolProfileFormatException("档案包里没有学校")
                // All-or-nothing: in a pack of three whose second entry is not an object, the
                // exception escapes and no partial list is returned.
                nodes.map {
                    val node = (it as? Map<*, *>)?.schoolMap()
                        ?: throw SchoolProfileFormatException("档案包里有一项格式不对")
                    mapToProfile(node)
                }
            }
            else -> throw SchoolProfileFormatException("不是学校作息档案文件（type=${type ?: "缺失"}）")
        }
    }

    /** 解析根对象；读不出来的 JSON 也折成 [SchoolProfileFormatException]。 */
    private fun parseRoot(text: String): Map<String, Any?> = try {
        ImportJson.parseObject(text)
    } catch (e: Exception) {
        // If the parser exception has no message, the fixed fallback text is used instead.
        throw SchoolProfileFormatException("档案文件读不出来：${e.message ?: "格式不对"}")
    }

    /** 捕获失败的 [decode] 变体。 */
    fun tryDecode(text: String): Result<SchoolProfile> =
        runCatching { decode(text) }

    // region encode

    fun profileToMap(profile: SchoolProfile): Map<String, Any?> = mapOf(
        "id" to profile.id,
        "name" to profile.name,
        "aliases" to profile.aliases,
        "region" to profile.region,
        "weekStart" to profile.weekStart.raw,
        "termWeeks" to profile.termWeeks,
        "holidayPolicy" to profile.holidayPolicy.raw,
        "parityScheme" to profile.parityScheme.raw,
        "login" to loginToMap(profile.login),
        "summer" to schemeToMap(profile.summer),
        "winter" to schemeToMap(profile.winter),
        "note" to profile.note,
        "builtin" to profile.builtin,
        "updatedAt" to profile.updatedAt,
    )

    /**
     * Each flag is written under the same key that mapToLogin reads back.
     */
    private fun loginToMap(l: LoginCapabilities): Map<String, Any?> = mapOf(
        "passwordLogin" to l.passwordLogin,
        "vpnRequired" to l.vpnRequired,
        "unifiedIdentity" to l.unifiedIdentity,
        "captcha" to l.captcha,
        "qrLogin" to l.qrLogin,
        "portalHost" to l.portalHost,
    )

    /**
     * seasonStart and seasonEnd may be null and are written as null; on decode, empty strings also
     * become null.
     */
    private fun schemeToMap(s: TimeSlotScheme): Map<String, Any?> = mapOf(
        "id" to s.id,
        "label" to s.label,
        "seasonStart" to s.seasonStart,
        "seasonEnd" to s.seasonEnd,
        "slots" to s.slots.map { slot ->
            mapOf(
                "number" to slot.number,
                "startTime" to slot.startTime,
                "endTime" to slot.endTime,
                "alias" to slot.alias,
            )
        },
    )

    // endregion

    // region decode

    private fun mapToProfile(root: Map<String, Any?>): SchoolProfile {
        // The id is trimmed, so a whitespace-only id counts as missing and is rejected.
        val id = root.schoolStr("id")?.trim().orEmpty()
        if (id.isEmpty()) throw SchoolProfileFormatException("档案缺少学校标识")
        val name = root.schoolStr("name")?.trim().orEmpty()
        if (name.isEmpty()) throw SchoolProfileFormatException("档案缺少学校名称")
        // Both seasonal schemes are mandatory, while login may be absent.
        val summer = root.schoolMap("summer")
            ?: throw SchoolProfileFormatException("档案缺少夏季作息")
        val winter = root.schoolMap("winter")
            ?: throw SchoolProfileFormatException("档案缺少冬季作息")
        // Optional fields fall back to defaults: MONDAY, 20 weeks, MANUAL, ACADEMIC_WEEK, empty
        // region and note, and updatedAt 0. The enum defaults also apply when fromRaw returns null
        // for an unrecognised raw value.
        return SchoolProfile(
            id = id,
            name = name,
            aliases = root.schoolArr("aliases").mapNotNull { it as? String }.filter { it.isNotBlank() },
            region = root.schoolStr("region") ?: "",
            weekStart = WeekStart.fromRaw(root.schoolStr("weekStart")) ?: WeekStart.MONDAY,
            summer = mapToScheme(summer),
            winter = mapToScheme(winter),
            termWeeks = root.schoolInt("termWeeks") ?: 20,
            holidayPolicy = HolidayPolicy.fromRaw(root.schoolStr("holidayPolicy")) ?: HolidayPolicy.MANUAL,
            parityScheme = ParityScheme.fromRaw(root.schoolStr("parityScheme")) ?: ParityScheme.ACADEMIC_WEEK,
            login = mapToLogin(root.schoolMap("login")),
            note = root.schoolStr("note") ?: "",
            builtin = root.schoolBool("builtin"),
            updatedAt = root.schoolLong("updatedAt") ?: 0L,
        )
    }

    private fun mapToScheme(node: Map<String, Any?>): TimeSlotScheme {
        val id = node.schoolStr("id")?.trim().orEmpty()
        if (id.isEmpty()) throw SchoolProfileFormatException("作息方案缺少标识")
        // Slots are lenient, unlike profile fields. A malformed slot is silently dropped, with no
        // renumbering or sorting. For example, [{number 1, start, end}, {number 2, no endTime}]
        // yields a scheme with one slot.
        val slots = node.schoolArr("slots").mapNotNull { s ->
            val m = (s as? Map<*, *>)?.schoolMap() ?: return@mapNotNull null
            val n = m.schoolInt("number") ?: return@mapNotNull null
            val start = m.schoolStr("startTime") ?: return@mapNotNull null
            val end = m.schoolStr("endTime") ?: return@mapNotNull null
            // An empty alias becomes null, matching how a null alias is encoded.
            TimeSlot(n, start, end, m.schoolStr("alias")?.takeIf { it.isNotEmpty() })
        }
        // The label is trimmed, and a blank label becomes "作息". Season bounds are not trimmed.
        return TimeSlotScheme(
            id = id,
            label = node.schoolStr("label")?.trim()?.takeIf { it.isNotEmpty() } ?: "作息",
            slots = slots,
            seasonStart = node.schoolStr("seasonStart")?.takeIf { it.isNotEmpty() },
            seasonEnd = node.schoolStr("seasonEnd")?.takeIf { it.isNotEmpty() },
        )
    }

    /** 能力旗：缺段落时返回 [LoginCapabilities.NONE]。 */
    private fun mapToLogin(node: Map<String, Any?>?): LoginCapabilities {
        // An absent login section maps to NONE. A present section with missing keys still builds
        // capabilities, and portalHost defaults to an empty string.
        if (node == null) return LoginCapabilities.NONE
        return LoginCapabilities(
            passwordLogin = node.schoolBool("passwordLogin"),
            vpnRequired = node.schoolBool("vpnRequired"),
            unifiedIdentity = node.schoolBool("unifiedIdentity"),
            captcha = node.schoolBool("captcha"),
            qrLogin = node.schoolBool("qrLogin"),
            portalHost = node.schoolStr("portalHost") ?: "",
        )
    }

}
// endregion
