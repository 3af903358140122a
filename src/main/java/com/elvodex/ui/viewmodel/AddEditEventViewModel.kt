/*
 * Holds the form state for creating or editing one event in a single StateFlow and writes it back
 * through the repository. loadEvent sets the mode first: a null id means a new event, while any
 * other id fetches the event in a coroutine and copies its fields into the state. Each update
 * function replaces one field through copy. saveEvent builds an Event from a snapshot of that
 * state, picks update or insert by isEditMode and reports the result through its callback. Errors
 * stay in errorMessage until clearError resets them.
 */
package com.elvodex.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvodex.data.model.Event
import com.elvodex.data.model.EventColor
import com.elvodex.data.model.EventIcon
import com.elvodex.data.repository.EventRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AddEditEventViewModel(
    private val repository: EventRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AddEditEventUiState())
    val uiState: StateFlow<AddEditEventUiState> = _uiState.asStateFlow()

    fun loadEvent(eventId: Long?) {
        if (eventId == null) {
            // With no id, only the mode flag changes, so a later save takes the insert branch.
            _uiState.value = _uiState.value.copy(isEditMode = false)
            return
        }

        // The fetch finishes after loadEvent has returned. If no event matches the id, the state
        // is left exactly as it was, including isEditMode.
        viewModelScope.launch {
            val event = repository.getEventById(eventId)
            if (event != null) {
                // Tags and attachments enter the state only here; no function in this class edits
                // them afterwards.
                _uiState.value = _uiState.value.copy(
                    isEditMode = true,
                    eventId = event.id,
                    name = event.name,
                    date = event.date,
                    selectedIcon = event.icon,
                    selectedColor = event.color,
                    pattern = event.pattern,
                    reminderEnabled = event.reminderEnabled,
                    tags = event.tags,
                    attachments = event.attachments
                )
            }
        }
    }

    fun updateName(name: String) {
        _uiState.value = _uiState.value.copy(name = name)
    }

    fun updateDate(date: LocalDate) {
        _uiState.value = _uiState.value.copy(date = date)
    }

    fun updateIcon(icon: EventIcon) {
        _uiState.value = _uiState.value.copy(selectedIcon = icon)
    }

    fun updateColor(color: EventColor) {
        _uiState.value = _uiState.value.copy(selectedColor = color)
    }

    fun updatePattern(pattern: String?) {
        _uiState.value = _uiState.value.copy(pattern = pattern)
    }

    fun updateReminderEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(reminderEnabled = enabled)
    }

    fun saveEvent(onComplete: (Boolean) -> Unit) {
        // The state is read once, so the saved event holds what the form contained at the moment
        // of the call.
        val state = _uiState.value

        // A name made only of whitespace, such as "   ", counts as blank. The callback then gets
        // false at once and the repository is never called.
        if (state.name.isBlank()) {
            _uiState.value = state.copy(errorMessage = "Event name cannot be empty")
            onComplete(false)
            return
        }

        viewModelScope.launch {
            try {
                val event = Event(
                    id = state.eventId,
                    name = state.name,
                    date = state.date,
                    icon = state.selectedIcon,
                    color = state.selectedColor,
                    pattern = state.pattern,
                    reminderEnabled = state.reminderEnabled,
                    tags = state.tags,
                    attachments = state.attachments
                )

                // isEditMode is set true only after loadEvent found an event, so eventId here is
                // that event's id.
                if (state.isEditMode) {
                    repository.updateEvent(event)
                } else {
                    repository.insertEvent(event)
                }

                // The callback runs inside the coroutine, after the repository call has returned
                // without throwing.
                onComplete(true)
            } catch (e: Exception) {
                // Any exception from the repository becomes errorMessage; if the exception has no
                // message, the text ends in "null".
                _uiState.value = state.copy(errorMessage = "Failed to save event: ${e.message}")
                onComplete(false)
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
}
