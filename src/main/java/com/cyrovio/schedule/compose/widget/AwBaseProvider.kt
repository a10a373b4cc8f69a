/*
 * Widget provider that sends both full updates and single-widget option changes to
 * AwWidgets.update, passing the variant that subclasses override.
 */
package com.cyrovio.schedule.compose.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

open class AwBaseProvider : AppWidgetProvider() {
    protected open val variant: AwVariant = AwVariant.TODAY_LARGE

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        AwWidgets.update(context, manager, ids, variant)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Only this widget's options changed, so only its id is redrawn.
        AwWidgets.update(context, manager, intArrayOf(appWidgetId), variant)
    }
}
