/*
 * Renders a home-screen widget listing up to three upcoming events from the app's database, and
 * tapping it opens MainActivity. onUpdate builds one RemoteViews per widget id and attaches the
 * launch intent. It then starts a coroutine that queries the event DAO on the IO dispatcher and
 * fills three name/time/icon rows on the main dispatcher. Every coroutine is a child of one Job
 * created in onUpdate, so the broadcast's PendingResult is finished only after all widgets,
 * including any in the error state, have been pushed.
 */
package com.elvodex.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver.PendingResult
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.elvodex.MainActivity
import com.elvodex.R
import com.elvodex.data.database.AppDatabase
import com.elvodex.data.model.EventIcon
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class SparksEventsWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each widget instance is rendered independently; an empty id array leaves every widget
        // unchanged. goAsync keeps the process alive until every update is pushed (null outside a
        // broadcast).
        val pendingResult: PendingResult? = goAsync()
        // Parent of every per-widget coroutine; it finishes only after complete() is called and
        // all of its children have ended.
        val updates = Job()
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, updates)
        }
        // The handler runs once the last child coroutine ends, which is when the broadcast is
        // released.
        updates.invokeOnCompletion { pendingResult?.finish() }
        // This must follow the loop, so the children are already attached and the Job waits for
        // them; calling it first would finish the Job at once, and the later launches would then
        // be cancelled.
        updates.complete()
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        updates: Job
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_sparks_events)
        
        // Create an Intent to launch the app when widget is clicked
        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with an identical intent gives one PendingIntent shared by all widget
        // instances; FLAG_UPDATE_CURRENT refreshes it in place, and FLAG_IMMUTABLE stops the
        // receiving side from changing it.
        val pendingIntent = PendingIntent.getActivity(
            context, 
            0, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

        // Load events and update widget
        loadEventsAndUpdateWidget(context, views, appWidgetManager, appWidgetId, updates)
    }

    private fun loadEventsAndUpdateWidget(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        updates: Job
    ) {
        // Load events from database
        CoroutineScope(Dispatchers.IO + updates).launch {
            // The scope uses updates as its Job, so this coroutine and the Main launches nested in
            // it are children of the Job from onUpdate.
            try {
                val database = AppDatabase.getDatabase(context)
                // first() takes only the Flow's current emission and stops collecting, so the
                // widget shows a snapshot that does not follow later changes; take(3) caps it to
                // the three rows.
                val eventDao = database.eventDao()
                
                // Get up to three upcoming events
                val upcomingEvents = eventDao.getUpcomingEvents().first().take(3)

                // As a child launch this still belongs to updates, so the PendingResult waits for
                // the push below.
                launch(Dispatchers.Main) {
                    if (upcomingEvents.isNotEmpty()) {
                        // Update first event
                        val event1 = upcomingEvents[0]
                        views.setTextViewText(R.id.event1_name, event1.name)
                        views.setTextViewText(R.id.event1_time, formatEventTime(event1.date))
                        views.setTextViewText(R.id.event1_icon, EventIcon.getDisplayName(event1.icon))

                        // Update second event
                        if (upcomingEvents.size > 1) {
                            val event2 = upcomingEvents[1]
                            views.setTextViewText(R.id.event2_name, event2.name)
                            views.setTextViewText(R.id.event2_time, formatEventTime(event2.date))
                            views.setTextViewText(R.id.event2_icon, EventIcon.getDisplayName(event2.icon))
                        } else {
                            // Unused rows are blanked so they show no text; for example, two
                            // events fill rows one and two and clear row three.
                            views.setTextViewText(R.id.event2_name, "")
                            views.setTextViewText(R.id.event2_time, "")
                            views.setTextViewText(R.id.event2_icon, "")
                        }

                        // Update third event
                        if (upcomingEvents.size > 2) {
                            val event3 = upcomingEvents[2]
                            views.setTextViewText(R.id.event3_name, event3.name)
                            views.setTextViewText(R.id.event3_time, formatEventTime(event3.date))
                            views.setTextViewText(R.id.event3_icon, EventIcon.getDisplayName(event3.icon))
                        } else {
                            views.setTextViewText(R.id.event3_name, "")
                            views.setTextViewText(R.id.event3_time, "")
                            views.setTextViewText(R.id.event3_icon, "")
                        }
                    } else {
                        // No upcoming events
                        views.setTextViewText(R.id.event1_name, "No upcoming events")
                        views.setTextViewText(R.id.event1_time, "Add some events to see them here")
                        views.setTextViewText(R.id.event1_icon, "\ud83d\udcc5")
                        views.setTextViewText(R.id.event2_name, "")
                        views.setTextViewText(R.id.event2_time, "")
                        views.setTextViewText(R.id.event2_icon, "")
                        views.setTextViewText(R.id.event3_name, "")
                        views.setTextViewText(R.id.event3_time, "")
                        views.setTextViewText(R.id.event3_icon, "")
                    }

                    // Update the widget
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            } catch (e: Exception) {
                // Any exception from opening the database or querying it is caught here, so the
                // coroutine and updates still complete normally and the broadcast is released.
                e.printStackTrace()
                // Show error state
                launch(Dispatchers.Main) {
                    views.setTextViewText(R.id.event1_name, "Error loading events")
                    views.setTextViewText(R.id.event1_time, "Please try again later")
                    views.setTextViewText(R.id.event1_icon, "\u26a0\ufe0f")
                    views.setTextViewText(R.id.event2_name, "")
                    views.setTextViewText(R.id.event2_time, "")
                    views.setTextViewText(R.id.event2_icon, "")
                    views.setTextViewText(R.id.event3_name, "")
                    views.setTextViewText(R.id.event3_time, "")
                    views.setTextViewText(R.id.event3_icon, "")
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            }
        }
    }

    /**
     * Turns an event date into a label based on whole days from the device's current date.
     */
    private fun formatEventTime(eventDate: LocalDate): String {
        val today = LocalDate.now()
        // Counts whole days from today to eventDate, negative for past dates.
        val daysUntil = ChronoUnit.DAYS.between(today, eventDate)

        return when {
            daysUntil == 0L -> "Today"
            daysUntil == 1L -> "Tomorrow"
            daysUntil < 7 -> "in $daysUntil days"
            daysUntil < 30 -> {
                // Integer division rounds down: 10 days gives 1 and "in 1 week", and 29 days gives
                // 4 and "in 4 weeks".
                val weeks = daysUntil / 7
                if (weeks == 1L) "in 1 week" else "in $weeks weeks"
            }
            else -> {
                // At 30 days or more, the label is the month abbreviation and two-digit day in the
                // default locale.
                eventDate.format(DateTimeFormatter.ofPattern("MMM dd"))
            }
        }
    }
}
