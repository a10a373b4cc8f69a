/*
 * Routes reminder broadcasts to ReminderScheduler. The show, rearm and dismiss actions are matched
 * by their strings. Boot, time, timezone, date and app-update events all trigger a full
 * reschedule.
 */
package com.cyrovio.schedule.core.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 闹钟/系统事件落点：SHOW → handleShow；DISMISS → handleDismiss；REARM 与系统事件 → 重排。 */
class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing action is ignored, and an unknown action falls through the
        // when with no effect.
        val action = intent?.action ?: return
        when (action) {
            "com.cyrovio.schedule.core.reminder.SHOW" -> ReminderScheduler.handleShow(context)
            "com.cyrovio.schedule.core.reminder.REARM" -> ReminderScheduler.reschedule(context)
            "com.cyrovio.schedule.core.reminder.DISMISS" -> ReminderScheduler.handleDismiss(context)
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> ReminderScheduler.reschedule(context)
        }
    }
}
