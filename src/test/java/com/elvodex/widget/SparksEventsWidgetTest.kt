/*
 * Tests the home-screen widget as Robolectric renders it from the real database: the three nearest
 * upcoming events with a time phrase and icon, the empty state and its tap into MainActivity, a
 * refresh by direct update, and weeks then a short date for distant events.
 */
package com.elvodex.widget

import android.view.View
import com.elvodex.MainActivity
import com.elvodex.R
import com.elvodex.awaitFirstName
import com.elvodex.data.model.EventIcon
import com.elvodex.freshDatabase
import com.elvodex.placeWidget
import com.elvodex.storeEvent
import com.elvodex.text
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SparksEventsWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Name, time and icon ids for each of the three widget rows, in row order.
     */
    private val rowIds = listOf(
        R.id.event1_name, R.id.event1_time, R.id.event1_icon,
        R.id.event2_name, R.id.event2_time, R.id.event2_icon,
        R.id.event3_name, R.id.event3_time, R.id.event3_icon
    )

    @Before
    fun setUp() {
        freshDatabase()
    }

    @Test
    fun showsTheNextThreeUpcomingEvents() {
        // Four events stored out of date order, so the widget has to sort them and keep the first
        // three.
        storeEvent("Later", 10)
        storeEvent("Soon", 3, EventIcon.CAKE)
        storeEvent("Next", 1, EventIcon.GIFT)
        storeEvent("Now", 0)
        val view = placeWidget()
        view.awaitFirstName("Now")
        // Day 0 reads Today, day 1 Tomorrow, day 3 "in 3 days"; Later, at day 10, is left out.
        assertEquals(
            listOf(
                "Now", "Today", EventIcon.getDisplayName(EventIcon.STAR),
                "Next", "Tomorrow", EventIcon.getDisplayName(EventIcon.GIFT),
                "Soon", "in 3 days", EventIcon.getDisplayName(EventIcon.CAKE)
            ),
            rowIds.map { view.text(it) }
        )
    }

    @Test
    fun showsTheEmptyStateAndOpensTheApp() {
        val view = placeWidget()
        view.awaitFirstName("No upcoming events")
        // In the empty state the first row's time field carries the hint.
        assertEquals("Add some events to see them here", view.text(R.id.event1_time))

        view.requireViewById<View>(R.id.widget_container).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }

    @Test
    fun directRefreshShowsAnAddedEvent() {
        val view = placeWidget()
        view.awaitFirstName("No upcoming events")

        storeEvent("Picnic", 1)
        // storeEvent bypasses MainActivity, so nothing in this test refreshes the widget before
        // this call.
        WidgetUpdateHelper.updateWidgetsDirect(context)
        view.awaitFirstName("Picnic")
    }

    @Test
    fun distantEventsShowWeeksThenTheDate() {
        storeEvent("Fortnight", 13)
        storeEvent("Far", 40)
        val view = placeWidget()
        view.awaitFirstName("Fortnight")
        // 13 days reads "in 1 week"; 40 days reads as a short month name and two-digit day.
        assertEquals("in 1 week", view.text(R.id.event1_time))
        assertEquals(LocalDate.now().plusDays(40).format(DateTimeFormatter.ofPattern("MMM dd")), view.text(R.id.event2_time))
    }
}
