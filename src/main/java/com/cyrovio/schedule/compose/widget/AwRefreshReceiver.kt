/*
 * On a broadcast whose action AwWidgets treats as a refresh, calls refreshAll and discards any
 * thrown exception.
 */
package com.cyrovio.schedule.compose.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AwRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (AwWidgets.isRefreshAction(intent?.action)) {
            runCatching { AwWidgets.refreshAll(context) }
        }
    }
}
