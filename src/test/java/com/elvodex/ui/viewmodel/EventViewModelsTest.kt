/*
 * Tests both view models against the real Room database: adding with every field, loading and
 * editing an event with tags and attachments, loading an unknown id, and splitting the list at
 * today with day counts. saveEvent reports through a callback that save polls for, and list flows
 * are read with awaitValue until the expected content appears.
 */
package com.elvodex.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.elvodex.awaitValue
import com.elvodex.data.model.Event
import com.elvodex.data.model.EventColor
import com.elvodex.data.model.EventIcon
import com.elvodex.data.repository.EventRepository
import com.elvodex.freshDatabase
import com.elvodex.storeEvent
import com.elvodex.waitUntil
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventViewModelsTest {
    private val today = LocalDate.now()
    private lateinit var repository: EventRepository
    private lateinit var events: EventsViewModel

    @Before
    fun setUp() {
        repository = EventRepository(freshDatabase().eventDao())
        events = EventsViewModel(repository)
    }

    /**
     * Turns saveEvent's callback into a return value by polling until it has run.
     */
    private fun AddEditEventViewModel.save(): Boolean? {
        var result: Boolean? = null
        saveEvent { result = it }
        waitUntil { result != null }
        return result
    }

    @Test
    fun addStoresEveryField() {
        val form = AddEditEventViewModel(repository)
        form.updateName("Launch")
        form.updateDate(today.plusDays(2))
        form.updateIcon(EventIcon.GIFT)
        form.updateColor(EventColor.RED)
        form.updatePattern("weekly")
        form.updateReminderEnabled(true)

        assertEquals(true, form.save())
        val saved = events.upcomingEvents.awaitValue { it.isNotEmpty() }.single()
        // A positive id shows Room generated the key instead of keeping 0.
        assertTrue(saved.id > 0)
        // One Event comparison checks every field, the empty default lists included.
        assertEquals(Event(saved.id, "Launch", today.plusDays(2), EventIcon.GIFT, EventColor.RED, "weekly", true), saved)
    }

    @Test
    fun editLoadsTheEventAndUpdatesIt() {
        val original = Event(
            name = "Trip", date = today.minusDays(1), icon = EventIcon.TRAVEL, color = EventColor.GREEN,
            pattern = "yearly", tags = listOf("family", "sea"), attachments = listOf("ticket.pdf")
        )
        // Inserted directly with a pattern, tags and attachments, so the load below can be checked
        // for each.
        val id = runBlocking(Dispatchers.IO) { repository.insertEvent(original) }
        val form = AddEditEventViewModel(repository)
        form.loadEvent(id)
        // loadEvent finishes asynchronously; isEditMode turning true marks the end of the load.
        waitUntil { form.uiState.value.isEditMode }
        with(form.uiState.value) {
            assertEquals(original.copy(id = id), Event(eventId, name, date, selectedIcon, selectedColor, pattern, reminderEnabled, tags, attachments))
        }

        form.updateName("Road trip")
        assertEquals(true, form.save())
        val edited = events.pastEvents.awaitValue { it.firstOrNull()?.name == "Road trip" }
        // Only the name changed: id, pattern and lists survive the update, and the event stays in
        // the past list.
        assertEquals(listOf(original.copy(id = id, name = "Road trip")), edited)
    }

    @Test
    fun loadOfAMissingIdLeavesTheState() {
        val form = AddEditEventViewModel(repository)
        form.updateName("Draft")
        val before = form.uiState.value
        // This test stores no event, so no row has id 999.
        form.loadEvent(999)
        // No child jobs left in the view model scope means the load coroutine has ended.
        waitUntil { form.viewModelScope.coroutineContext.job.children.none() }
        assertEquals(before, form.uiState.value)
    }

    @Test
    fun listSplitsAtTodayWithDayCounts() {
        // Stored out of order, so the orders asserted below come from the queries.
        listOf("Later" to 5L, "Recent" to -3L, "Now" to 0L, "Old" to -10L, "Next" to 1L).forEach { storeEvent(it.first, it.second) }

        // Now, at day 0, counts as upcoming, matching date >= today in the DAO.
        assertEquals(listOf("Now", "Next", "Later"), events.upcomingEvents.awaitValue { it.size == 3 }.map { it.name })
        assertEquals(listOf("Recent", "Old"), events.pastEvents.awaitValue { it.size == 2 }.map { it.name })
        assertEquals(1L, events.getDaysUntilEvent(today.plusDays(1)))
        // Same day: 0 days until, isEventToday true and isEventInPast false.
        assertEquals(0L, events.getDaysUntilEvent(today))
        assertTrue(events.isEventToday(today))
        assertFalse(events.isEventInPast(today))
        assertEquals(3L, events.getDaysSinceEvent(today.minusDays(3)))
        assertTrue(events.isEventInPast(today.minusDays(3)))
    }
}
