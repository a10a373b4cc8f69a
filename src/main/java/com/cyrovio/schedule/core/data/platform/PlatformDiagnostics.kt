/*
 * Builds a diagnostic report for the device by classifying every PlatformCapability against an
 * EnvironmentProbe, a set of granted permission names and a set of disabled capability keys. Each
 * capability that is not available becomes an issue, and so do several environment conditions. A
 * 0–100 health score is then computed from the share of available capabilities minus a penalty per
 * issue. assemble runs detection, then issues, then scoring in that order, because each step
 * consumes the previous step's output. The object holds no state, so every result depends only on
 * its arguments.
 */
package com.cyrovio.schedule.core.data.platform

/**
 * 平台诊断：检查设备环境、能力可用性、权限、问题清单，产出分离权限与评分的结构化报告。
 */
object PlatformDiagnostics {

    // ---------- 权限需求表 ----------

    fun requirements(): List<PermissionRequirement> = listOf(
        PermissionRequirement(
            key = "post_notifications",
            label = "发送通知",
            purpose = "上课提醒、考试提醒等通知的弹出",
            risk = PermissionRisk.NOTIFICATION,
            requiredFor = setOf(PlatformCapability.POST_NOTIFICATION, PlatformCapability.NOTIFICATION),
            fallback = "通知不可用，课表与提醒仍可在应用内查看",
        ),
        PermissionRequirement(
            key = "schedule_exact_alarm",
            label = "精确闹钟",
            purpose = "在课程开始/结束的准确时刻刷新小组件与提醒",
            risk = PermissionRisk.SPECIAL,
            requiredFor = setOf(PlatformCapability.EXACT_ALARM),
            fallback = "退化为非精确定时，提醒可能延迟几分钟",
        ),
        PermissionRequirement(
            key = "read_calendar",
            label = "读取日历",
            purpose = "读取系统日历中的课程，避免与已有日程冲突",
            risk = PermissionRisk.SPECIAL,
            requiredFor = setOf(PlatformCapability.CALENDAR_READ),
            fallback = "无法检测日历冲突",
        ),
        PermissionRequirement(
            key = "write_calendar",
            label = "写入日历",
            purpose = "把课表一键写入系统日历",
            risk = PermissionRisk.SPECIAL,
            requiredFor = setOf(PlatformCapability.CALENDAR_WRITE),
            fallback = "只能导出 ICS 文件由用户手动导入",
        ),
        PermissionRequirement(
            key = "set_wallpaper",
            label = "设置壁纸",
            purpose = "把课表渲染成动态壁纸",
            risk = PermissionRisk.SPECIAL,
            requiredFor = setOf(PlatformCapability.WALLPAPER),
            fallback = "动态壁纸不可用",
        ),
        PermissionRequirement(
            key = "system_alert_window",
            label = "悬浮窗",
            purpose = "在其他应用上显示悬浮课表",
            risk = PermissionRisk.SPECIAL,
            requiredFor = emptySet(),
            fallback = "无法显示悬浮课表",
        ),
    )

    // ---------- 能力检测 ----------

    fun detectCapabilities(
        env: EnvironmentProbe,
        granted: Set<String> = emptySet(),
        disabled: Set<String> = emptySet(),
    ): List<CapabilityReport> = PlatformCapability.entries.map { capability ->
        val minSdkBlock = capability.minSdk?.let { env.sdkInt < it } == true
        val needsPermission = capability.permission != null
        // Permissions are matched by exact string equality against granted. A capability with no
        // permission gets false here, but needsPermission stops it from ever being reported
        // BLOCKED.
        val permissionGranted = capability.permission?.let { it in granted } ?: false
        val userDisabled = capability.key in disabled
        // Branch order sets precedence: an SDK block beats a missing permission, which beats a
        // user disable. For example, a capability with minSdk 33 that is also disabled reports
        // only UNSUPPORTED when sdkInt is 30. This function never yields UNKNOWN.
        when {
            // minSdkBlock is false when minSdk is null, so a capability without a minimum is never
            // reported unsupported.
            minSdkBlock -> CapabilityReport(
                capability = capability,
                status = CapabilityStatus.UNSUPPORTED,
                detail = "需要 Android ${capability.minSdk} 及以上，当前 ${env.osLabel}",
                remedy = "升级系统后可使用",
            )
            needsPermission && !permissionGranted -> CapabilityReport(
                capability = capability,
                status = CapabilityStatus.BLOCKED,
                detail = "缺少「${capability.permission}」权限",
                remedy = "在系统设置里给本应用授权",
            )
            // A key in disabled only has an effect when the capability has already passed the SDK
            // and permission checks.
            userDisabled -> CapabilityReport(
                capability = capability,
                status = CapabilityStatus.DISABLED,
                detail = "该能力已被关闭",
                remedy = "在应用内或系统设置里重新打开",
            )
            else -> CapabilityReport(
                capability = capability,
                status = CapabilityStatus.AVAILABLE,
                detail = capability.note,
            )
        }
    }

    // ---------- 问题清单 ----------

    fun issues(env: EnvironmentProbe, capabilities: List<CapabilityReport>): List<DiagnosticIssue> = buildList {
        // One issue is added per non-available report, with the capability key as its code. These
        // issues follow the capability order, which is the order of PlatformCapability.entries.
        capabilities.filter { it.status != CapabilityStatus.AVAILABLE }.forEach { report ->
            add(
                DiagnosticIssue(
                    code = report.capability.key,
                    severity = when (report.status) {
                        // BLOCKED and DISABLED become WARNING, which costs 4 points in
                        // healthScore. UNSUPPORTED and UNKNOWN become INFO, which costs 1 point.
                        // The AVAILABLE branch is filtered out above but keeps the when
                        // exhaustive.
                        CapabilityStatus.BLOCKED -> DiagnosticSeverity.WARNING
                        CapabilityStatus.UNSUPPORTED -> DiagnosticSeverity.INFO
                        CapabilityStatus.DISABLED -> DiagnosticSeverity.WARNING
                        CapabilityStatus.UNKNOWN -> DiagnosticSeverity.INFO
                        CapabilityStatus.AVAILABLE -> DiagnosticSeverity.INFO
                    },
                    title = "${report.capability.label}：${report.status.label}",
                    detail = report.detail,
                    remedy = report.remedy,
                ),
            )
        }
        // Environment issues are appended after all capability issues, in a fixed order: battery
        // saver, low RAM, offline, then SDK 33.
        if (env.isBatterySaver) {
            add(
                DiagnosticIssue(
                    code = "battery_saver",
                    severity = DiagnosticSeverity.WARNING,
                    title = "省电模式已开启",
                    detail = "后台刷新与精确闹钟会被系统压制，小组件可能显示旧数据",
                    remedy = "把本应用加入电池优化白名单",
                ),
            )
        }
        if (env.isLowRamDevice) {
            add(
                DiagnosticIssue(
                    code = "low_ram",
                    severity = DiagnosticSeverity.INFO,
                    title = "低内存设备",
                    detail = "玻璃动效与多小组件同屏可能掉帧",
                    remedy = "在小组件设置里降低背景模糊",
                ),
            )
        }
        if (!env.hasNetwork) {
            add(
                DiagnosticIssue(
                    code = "offline",
                    severity = DiagnosticSeverity.INFO,
                    title = "当前离线",
                    detail = "课表只能读取本地缓存，无法同步教务数据",
                    remedy = "联网后点「立即同步」",
                ),
            )
        }
        // This matches SDK 33 and above. The warning is added whether or not notification permission is
        // already granted.
        if (env.sdkInt >= 33) {
            add(
                DiagnosticIssue(
                    code = "android13_notification",
                    severity = DiagnosticSeverity.WARNING,
                    title = "Android 13 通知需要单独授权",
                    detail = "未授权时所有提醒都不会弹出",
                    remedy = "首次启动时允许通知",
                ),
            )
        }
    }

    // ---------- 评分 ----------

    /** 健康分（0-100）：能力可用率 × 80 - 问题扣分。 */
    fun healthScore(capabilities: List<CapabilityReport>, issues: List<DiagnosticIssue>): Int {
        // An empty list returns 0, which avoids dividing by a zero size.
        if (capabilities.isEmpty()) return 0
        val availableRatio = capabilities.count { it.status == CapabilityStatus.AVAILABLE }.toFloat() / capabilities.size
        // toInt truncates. For example, 3 of 4 capabilities available gives 0.75 × 80 = 60.
        val base = (availableRatio * 80f).toInt()
        // Continuing the example, the one BLOCKED capability (4), battery saver (4) and offline
        // (1) give a penalty of 9, so the score is 51.
        val penalty = issues.sumOf {
            when (it.severity) {
                DiagnosticSeverity.ERROR -> 10
                DiagnosticSeverity.WARNING -> 4
                DiagnosticSeverity.INFO -> 1
            }
        }
        // Base never exceeds 80 and the penalty is non-negative, so in practice only the lower
        // bound of 0 clamps.
        return (base - penalty).coerceIn(0, 100)
    }

    // ---------- 组装报告 ----------

    fun assemble(
        env: EnvironmentProbe,
        granted: Set<String> = emptySet(),
        disabled: Set<String> = emptySet(),
    ): PlatformDiagnosticReport {
        // Detection must come first because issues and healthScore both read its reports.
        val capabilities = detectCapabilities(env, granted, disabled)
        val found = issues(env, capabilities)
        // permissions is always the full static requirements list, whatever was granted.
        return PlatformDiagnosticReport(
            environment = env,
            capabilities = capabilities,
            permissions = requirements(),
            issues = found,
            healthScore = healthScore(capabilities, found),
        )
    }

    /** 权限矩阵：权限 → {能力 → 状态}。 */
    fun permissionMatrix(
        requirements: List<PermissionRequirement> = requirements(),
        capabilities: List<CapabilityReport> = detectCapabilities(EnvironmentProbe()),
    ): List<PermissionMatrixRow> {
        // If a capability appears in more than one report, associateBy keeps the last one.
        val byCapability = capabilities.associateBy { it.capability }
        // A requirement whose capability has no report maps to UNKNOWN. A requirement with an
        // empty requiredFor, such as system_alert_window, gets an empty mapping. The default
        // capabilities argument is detected with no granted permissions, so every permission-bound
        // capability that passes the SDK check shows BLOCKED.
        return requirements.map { req ->
            val mapping = req.requiredFor.associateWith { cap ->
                byCapability[cap]?.status ?: CapabilityStatus.UNKNOWN
            }
            PermissionMatrixRow(req, mapping)
        }
    }

    /** 文本总结。 */
    fun summary(report: PlatformDiagnosticReport): String = buildString {
        appendLine("设备：${report.environment.deviceLabel} · ${report.environment.osLabel}")
        appendLine("健康分：${report.healthScore}/100")
        appendLine("能力：${report.availableCapabilityCount} 可用 / ${report.blockedCapabilityCount} 受限")
        // Capabilities are listed in report order, and the parenthesised detail is dropped when it
        // is blank.
        report.capabilities.forEach { c ->
            appendLine("  · ${c.capability.label} — ${c.status.label}${if (c.detail.isBlank()) "" else "（${c.detail}）"}")
        }
        // The issue section, including its header, is omitted entirely when there are no issues.
        if (report.issues.isNotEmpty()) {
            appendLine("问题：")
            // Issues are printed in the order returned by sortedIssues, not in the order they were
            // found.
            report.sortedIssues().forEach { i ->
                appendLine("  · [${i.severity.label}] ${i.title} — ${i.remedy}")
            }
        }
    }
}
