/*
 * Shared helpers for the Robolectric tests: they reset and seed the process-wide database, poll
 * for asynchronous results while running the main looper, and place a widget whose rendered view
 * can be read by id.
 */
package com.elvodex

import android.appwidget.AppWidgetManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.elvodex.data.database.AppDatabase
import com.elvodex.data.model.Event
import com.elvodex.data.model.EventColor
import com.elvodex.data.model.EventIcon
import com.elvodex.widget.SparksEventsWidget
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun freshDatabase(): AppDatabase =
    AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
        .also { runBlocking(Dispatchers.IO) { it.clearAllTables() } }

/**
 * days may be negative for past events; blocks until the insert returns its id.
 */
fun storeEvent(name: String, days: Long, icon: EventIcon = EventIcon.STAR) = runBlocking(Dispatchers.IO) {
    AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).eventDao()
        .insertEvent(Event(name = name, date = LocalDate.now().plusDays(days), icon = icon, color = EventColor.BLUE))
}

fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 5 s" }
        // Runs queued main-thread tasks so coroutines on the main dispatcher progress between
        // checks.
        shadowOf(getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun <T> StateFlow<T>.awaitValue(predicate: (T) -> Boolean): T {
    // Keeps a collector active in case the flow only updates while collected; cancelled in finally
    // even on timeout.
    val collector = MainScope().launch { collect {} }
    try {
        waitUntil { predicate(value) }
    } finally {
        collector.cancel()
    }
    return value
}

fun placeWidget(): View {
    val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
    return widgets.getViewFor(widgets.createWidget(SparksEventsWidget::class.java, R.layout.widget_sparks_events))
}

fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

/**
 * Row 1's name also holds the empty-state title, so this can wait for "No upcoming events" too.
 */
fun View.awaitFirstName(name: String) = waitUntil { text(R.id.event1_name) == name }
