/*
 * Drives MainActivity through its real views under Robolectric, against the shared database
 * cleared before each test: adding, the blank-name error, editing by tap, deleting by long press,
 * and the widget refresh after a save. Results arrive asynchronously, so each check polls with
 * waitUntil.
 */
package com.elvodex

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Saved dates and expected day counts are both relative to this.
     */
    private val today = LocalDate.now()
    private lateinit var activity: MainActivity
    private val list get() = activity.requireViewById<ListView>(R.id.event_list)
    private val nameInput get() = activity.requireViewById<EditText>(R.id.name_input)

    @Before
    fun setUp() {
        // Cleared before the activity starts, since the activity collects its list at once.
        freshDatabase()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun rows() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    private fun saveThroughForm(name: String, date: LocalDate) {
        nameInput.setText(name)
        // Month shifted to the picker's 0-based count, as showForm does.
        activity.requireViewById<DatePicker>(R.id.date_picker).updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        activity.requireViewById<Button>(R.id.save_button).performClick()
    }

    @Test
    fun startShowsTheFormAndAnEmptyList() {
        assertEquals(emptyList<String>(), rows())
        assertEquals("", nameInput.text.toString())
    }

    @Test
    fun addThroughTheFormAndRefreshTheWidget() {
        // Placed before saving so the widget is seen to move from the empty state to the saved
        // event.
        val widget = placeWidget()
        widget.awaitFirstName("No upcoming events")
        saveThroughForm("Concert", today.plusDays(4))
        waitUntil { rows().size == 1 }
        assertEquals("\u2b50 Concert  in 4 days", rows().single())
        // A successful save starts a new, blank form.
        assertEquals("", nameInput.text.toString())
        widget.awaitFirstName("Concert")
        // Waits until the widget update receiver went async and its pending result finished, so no
        // update work is still running when the test ends.
        val receiver = shadowOf(shadowOf(activity.application).getReceiversForIntent(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)).single())
        waitUntil { receiver.wentAsync() && Shadow.extract<ShadowBroadcastPendingResult>(receiver.originalPendingResult).future.isDone }
    }

    @Test
    fun blankNameShowsTheError() {
        saveThroughForm(" ", today)
        val error = activity.requireViewById<TextView>(R.id.error_text)
        waitUntil { error.text.isNotEmpty() }
        assertEquals("Event name cannot be empty", error.text.toString())
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun tapEditsTheEvent() {
        saveThroughForm("Dinner", today.minusDays(3))
        waitUntil { rows() == listOf("\u2b50 Dinner  3 days ago") }

        // Tapping row 0 loads that event into the form; the one-row check below shows saving
        // updates it instead of adding another.
        list.performItemClick(null, 0, 0)
        waitUntil { nameInput.text.toString() == "Dinner" }
        saveThroughForm("Late dinner", today)
        waitUntil { rows() == listOf("\u2b50 Late dinner  Today") }
    }

    @Test
    fun longPressDeletesTheEvent() {
        saveThroughForm("Meeting", today)
        waitUntil { rows().size == 1 }

        // Invokes the long-click listener for position 0, which deletes rows[0].
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        waitUntil { rows().isEmpty() }
    }
}
