/*
 * Exposes the upcoming and past event lists from the repository as StateFlows tied to this view
 * model, plus helpers that compare dates with today's date. Each list starts empty and collects
 * its repository flow only while the UI subscribes. Deletion runs in a coroutine, and the lists
 * show its effect only through what the repository flows emit.
 */
package com.elvodex.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.data.model.Event
import com.elvodex.data.repository.EventRepository
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class EventsViewModel(
    private val repository: EventRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(EventsUiState())
    val uiState: StateFlow<EventsUiState> = _uiState.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 seconds after the last collector
     * leaves, so a short gap does not restart the query.
     */
    val upcomingEvents: StateFlow<List<Event>> = repository.getUpcomingEvents()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    val pastEvents: StateFlow<List<Event>> = repository.getPastEvents()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun deleteEvent(event: Event) {
        viewModelScope.launch {
            repository.deleteEvent(event)
        }
    }

    /**
     * The result is positive for future dates and negative for past ones. An event three days
     * ahead gives 3, and one two days back gives -2.
     */
    fun getDaysUntilEvent(eventDate: LocalDate): Long {
        return ChronoUnit.DAYS.between(LocalDate.now(), eventDate)
    }

    /**
     * This is the mirror of getDaysUntilEvent: an event two days back gives 2.
     */
    fun getDaysSinceEvent(eventDate: LocalDate): Long {
        return ChronoUnit.DAYS.between(eventDate, LocalDate.now())
    }

    fun isEventToday(eventDate: LocalDate): Boolean {
        return eventDate.isEqual(LocalDate.now())
    }

    /**
     * Today counts as neither past nor future here, so for today's date isEventToday is true and
     * this is false.
     */
    fun isEventInPast(eventDate: LocalDate): Boolean {
        return eventDate.isBefore(LocalDate.now())
    }
}
