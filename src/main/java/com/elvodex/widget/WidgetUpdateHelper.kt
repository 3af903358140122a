/*
 * Triggers a refresh of every placed SparksEventsWidget, either through the system update
 * broadcast or by calling the provider's onUpdate in the current process; both do nothing when no
 * widget is placed.
 */
package com.elvodex.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

object WidgetUpdateHelper {
    
    /**
     * Updates all SparksEvents widgets
     */
    fun updateWidgets(context: Context) {
        // An explicit intent, so only this provider receives the broadcast, and its onUpdate gets
        // the listed ids.
        val intent = Intent(context, SparksEventsWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, SparksEventsWidget::class.java))
        
        if (ids.isNotEmpty()) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(intent)
        }
    }
    
    /**
     * Forces an immediate widget update by directly calling the update method
     */
    fun updateWidgetsDirect(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, SparksEventsWidget::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        
        if (appWidgetIds.isNotEmpty()) {
            // This new provider instance runs outside a broadcast, so goAsync in onUpdate yields
            // no PendingResult and the coroutines run without holding one.
            val widgetProvider = SparksEventsWidget()
            widgetProvider.onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }
}
