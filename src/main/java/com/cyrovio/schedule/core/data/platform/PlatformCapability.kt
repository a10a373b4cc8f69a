package com.cyrovio.schedule.core.data.platform

/**
 * 应用用到的系统集成能力。
 *
 * @property key 能力唯一键（用户关闭的能力按它记录）
 * @property label 展示名（中文）
 * @property minSdk 需要的最低 API 级别；null 表示不限
 * @property permission 依赖的权限键（[PermissionRequirement.key]）；null 表示无需授权
 * @property note 可用时的说明
 */
enum class PlatformCapability(
    val key: String,
    val label: String,
    val minSdk: Int? = null,
    val permission: String? = null,
    val note: String = "",
) {
    APP_WIDGET("app_widget", "桌面小组件", note = "今日、今明、周视图与助手共 5 款"),
    APP_WIDGET_RESIZE("app_widget_resize", "小组件尺寸自适应", minSdk = 31, note = "按摆放尺寸切换布局"),
    APP_WIDGET_PIN("app_widget_pin", "一键添加小组件", minSdk = 26, note = "在应用内请求桌面放置"),
    NOTIFICATION("notification", "通知", note = "上课、考试与同步提醒"),
    NOTIFICATION_CHANNEL("notification_channel", "通知渠道", minSdk = 26, note = "按类别单独设置声音与重要性"),
    HEADS_UP("heads_up", "横幅通知", note = "上课提醒以横幅弹出"),
    SPLIT_SCREEN("split_screen", "分屏与多窗口", minSdk = 24, note = "课表可与其他应用并排"),
    QUICK_SETTINGS_TILE("quick_settings_tile", "快捷设置磁贴", minSdk = 24, note = "下拉栏直达今日课程"),
    POST_NOTIFICATION("post_notification", "发送通知", permission = "post_notifications", note = "提醒可以弹出"),
    EXACT_ALARM("exact_alarm", "精确闹钟", permission = "schedule_exact_alarm", note = "提醒与小组件按时刷新"),
    CALENDAR_READ("calendar_read", "读取日历", permission = "read_calendar", note = "检测与系统日程的冲突"),
    CALENDAR_WRITE("calendar_write", "写入日历", permission = "write_calendar", note = "课表写入系统日历"),
    WALLPAPER("wallpaper", "课表壁纸", permission = "set_wallpaper", note = "课表渲染为壁纸"),
}
