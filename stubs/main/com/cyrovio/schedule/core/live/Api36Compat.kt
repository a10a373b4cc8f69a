// Stands in for two Android 16 (API 36) framework members that the build's platform jar
// (android-all 15) lacks: NotificationManager.canPostPromotedNotifications() and
// Notification.hasPromotableCharacteristics(). LiveActivityScheduler calls them only on API 36;
// there the real method is reached by reflection, elsewhere they answer false.
package com.cyrovio.schedule.core.live

import android.app.Notification
import android.app.NotificationManager

internal fun NotificationManager.canPostPromotedNotifications(): Boolean =
    runCatching { javaClass.getMethod("canPostPromotedNotifications").invoke(this) as Boolean }.getOrDefault(false)

internal fun Notification.hasPromotableCharacteristics(): Boolean =
    runCatching { javaClass.getMethod("hasPromotableCharacteristics").invoke(this) as Boolean }.getOrDefault(false)
